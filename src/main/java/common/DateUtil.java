package common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pringt timstamp with second precision
 *
 */
public class DateUtil {
	
private static final String [][] monthNames = new String[][]{{"January", "February", "March","April","May","June", "July", "August", "September", "October", "November", "December"},
	{"januar", "februar", "marec", "april", "maj", "junij", "julij", "avgust", "september", "oktober", "november", "december"} 
};

static ThreadLocal timestampFormat = new ThreadLocal() {
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("yyyyMMddHHmmss");
    }
};

public SimpleDateFormat dateFormat = new SimpleDateFormat("d.M.yyyy");

public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("d.M.yyyy HH:mm");


	/** 
	 * Add the given number of seconds to the given date 
	 * @param timestamp date string in YYYYMMDDHHMMSS format
	 * @param seconds number of seconds to add to the timestamp
	 * @return new date string in YYYYMMDDHHMMSS format
	 */
	public static String addSeconds(String timestamp, int seconds) {
		Date d = parseDate(timestamp);
		long time = d.getTime();
		time = time + seconds * 1000L;
		d.setTime(time);
		return (formatTimestamp(d));
	}
	

	public static String formatTimestamp(Date d) {
		return ((SimpleDateFormat) timestampFormat.get()).format(d);
	}

	/** Return the day of month from a timestamp string (positions 6-8). */
	public static int getDay(String dateTime) {
		return parseDigits(dateTime, 6);
	}

	/** Return the month number (1-12) from a timestamp string (positions 4-6). */
	public static int getMonth(String dateTime) {
		return parseDigits(dateTime, 4);
	}

	/** Return the year from a timestamp string (first 4 characters). */
	public static int getYear(String dateTime) {
		return Integer.parseInt(dateTime.substring(0, 4));
	}

	/** Return the current date and time as a YYYYMMDDHHMMSS string. */
	public static String now() {
		return ((SimpleDateFormat) timestampFormat.get()).format(new Date());
	}
	
	public static String nowPrefix(int len) {
		return now().substring(0, len);
	}


	/**
	 * Parse two digits at the given position in a string and return their numeric value.
	 * @param ts string containing digits
	 * @param pos position of the first digit (the second is at pos+1)
	 * @return numeric value (0-99), or 0 if the position is out of bounds
	 */
	private static int parseDigits(String ts, int pos) {
		if (pos + 2 > ts.length())
			return 0;
		return (ts.charAt(pos) - 48) * 10 + (ts.charAt(pos + 1) - 48);
	}


	/** Parse a YYYYMMDDHHMMSS string into a Date. */
	public static Date parseDate(String timestamp) {
		try {
		    int len = timestamp.length();
            if (len == 8) {
                timestamp += "000000";
            } else if (len == 12) {
                timestamp += "00";
            }
			return ((SimpleDateFormat) timestampFormat.get()).parse(timestamp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
