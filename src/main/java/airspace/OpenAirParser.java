package airspace;

import common.MarkupParser;
import geo.GeoPoint2;
import geo.PathBuilder;
import geo.Projection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 *	Parses OpenAir airspace files
 */
public class OpenAirParser
{
	public static class Record
	{
		public Airspace airspace;
		public int lineNumber;
		public int firstLine, lastLine;

		public Record()
		{
			airspace = new Airspace();
		}
	}

	String fileName;
	private int lineNumber;								// Current line number
	private int lastLine;
	private int lastRecordEnd;
	ArrayList records = new ArrayList();
	ArrayList points = new ArrayList();
	GeoPoint2 center = new GeoPoint2();
	int direction = 1;									// Arc drawing direction: 1 = clockwise, -1 = counter-clockwise

	private void fail(String s) throws Exception
	{
		throw new Exception(s);
	}

//-----------------------------------------------------------------------------
//	Return the bearing from one lon/lat position to another (in radians)
//-----------------------------------------------------------------------------

	static float bearing(GeoPoint2 p1, GeoPoint2 p2)
	{
		float dx = p2.lon - p1.lon;
		float dy = Projection.latitudeScale(p1.lat) * (p2.lat - p1.lat);
		float brg = (float) ((float) Math.atan2(dy, -dx) - Math.PI / 2.0);
		return brg < 0.0f ? (float) (brg + Math.PI * 2.0f) : brg;
	}

//-----------------------------------------------------------------------------
//	Parse an altitude value (returned in meters)
//
//	Altitudes are taken as feet and converted to meters, unless the number is
//	followed by 'M' and the text doesn't contain "FT". Flight levels are
//	converted as well. AGL altitudes are returned negated.
//-----------------------------------------------------------------------------

	private int parseAltitude(String s)
	{
		s = s.toUpperCase(Locale.getDefault());

		boolean agl = s.contains("AGL");
		int result = 0;

		if (s.startsWith("FL"))
		{
			MarkupParser tok = new MarkupParser(s);
			tok.advance(2);
			String num = tok.nextNumber();
			result = Math.round(Integer.parseInt(num) * 100 * 0.3048f);
		}
		else if (s.startsWith("SFC") || s.startsWith("GND"))
		{
			result = 0;
		}
		else if (s.startsWith("UNL"))
		{
			result = 12000;
		}
		else
		{
			MarkupParser tok = new MarkupParser(s);
			String num = tok.nextNumber();
			if (num.length() == 0) return 0;						// E.g. a leading 'M' in "MSL"
			result = Integer.parseInt(num);
			s = s.substring(tok.position).replace("MSL", "");		// MSL in feet may be suffixed
			if (s.contains("FT") || !s.startsWith("M") && !s.startsWith(" M"))
			{
				result = ((int) (result * 0.3048f) + 5) / 10 * 10;
			}
		}
		return agl ? -result : result;
	}

//-----------------------------------------------------------------------------
//	Add an arc
//
//	astart/aend are in radians
//	xscale/yscale are the lon/lat offsets for the arc radius
//
//	We calculate points every 180 / 16 = 11.25 deg
//-----------------------------------------------------------------------------

	void addArc(float astart, float aend, float xscale, float yscale)
	{
		boolean done = false;
		int sign = direction;								// Use direction to determine which way to draw (ccw, cw)
		float step = 0;
		float arc = aend - astart;
		if (arc < 0.0f) arc += Math.PI * 2.0f;				// Wrap into 0..2pi
		if (sign < 0) arc = (float) (Math.PI * 2.0f - arc);
		while (!done)
		{
			float angle = astart + step;
			if (Math.abs(step) >= arc)
			{
				angle = aend;
				done = true;
			}
			// Convert polar coordinate to lon/lat offset
			float dLon = (float) (xscale * Math.sin(angle));
			float dLat = (float) (yscale * Math.cos(angle));
			GeoPoint2 pt = new GeoPoint2();
			pt.lat = center.lat + dLat;
			pt.lon = center.lon + dLon;
			points.add(pt);

			step += sign * Math.PI / 16;
		}
	}

//-----------------------------------------------------------------------------
//	Parse DA statement
//-----------------------------------------------------------------------------

	void parseArc(String s) throws Exception
	{
		String t[] = s.split(",");
		if (t.length < 3) fail("Error parsing arc " + s);	// Broken arc definition
		float scale[] = { 0.0f, 0.0f };
		computeRadiusScales(stripLeadingZeros(t[0].trim()), scale);
		float astart = (float) Math.toRadians(MarkupParser.parseLeadingInt(t[1]));
		float aend = (float) Math.toRadians(MarkupParser.parseLeadingInt(t[2]));
		addArc(astart, aend, scale[0], scale[1]);
	}

//-----------------------------------------------------------------------------
//	Parse DB statement
//-----------------------------------------------------------------------------

	void parseArcBetween(String s)
	{
		int parse[] = new int[1];
		GeoPoint2 pt1 = parseCoordinate(s, parse);
		GeoPoint2 pt2 = parseCoordinate(s.substring(parse[0]), null);
		float astart = bearing(center, pt1);
		float aend = bearing(center, pt2);
		float radius = Projection.distance(center.lat, center.lon, pt1.lat, pt1.lon);
		float xscale = radius / Projection.distance(center.lat, center.lon, center.lat, center.lon + 1.0f);
		float yscale = radius / Projection.distance(center.lat, center.lon, center.lat + 1.0f, center.lon);
		addArc(astart, aend, xscale, yscale);
	}

//-----------------------------------------------------------------------------
//	Add a circle
//-----------------------------------------------------------------------------

	void addCircle(String s)
	{
		float scale[] = { 0.0f, 0.0f };
		computeRadiusScales(s, scale);
		for (float a = 0.0f; a < Math.PI * 2.0f; a += Math.PI / 16.0f)
		{
			// Convert polar coordinate to lon/lat offset
			float dLon = (float) (scale[0] * Math.sin(a));
			float dLat = (float) (scale[1] * Math.cos(a));
			GeoPoint2 pt = new GeoPoint2();
			pt.lat = center.lat + dLat;
			pt.lon = center.lon + dLon;
			points.add(pt);
		}
	}

//-----------------------------------------------------------------------------
//	Add a polygon point
//-----------------------------------------------------------------------------

	void addPoint(String s)
	{
		GeoPoint2 pt = parseCoordinate(s, null);
		if (pt != null) points.add(pt);
	}

//-----------------------------------------------------------------------------
//	Parse variable assignment (e.g. V D=+)
//-----------------------------------------------------------------------------

	void parseVariable(String s)
	{
		int i = 0;
		while (s.charAt(i) == ' ') ++i;
		if (s.startsWith("X=", i))
		{
			GeoPoint2 pt = parseCoordinate(s.substring(i + 2), null);
			if (pt != null) center.set(pt.lat, pt.lon);
		}
		else if (s.startsWith("D=", i))
		{
			s = s.substring(i + 2).trim();
			if (s.startsWith("-"))
			{
				direction = -1;
			}
			else if (s.startsWith("+"))
			{
				direction = 1;
			}
		}
	}

//-----------------------------------------------------------------------------
//	Build a polygon record
//-----------------------------------------------------------------------------

	boolean buildPolygon(Airspace asp)
	{
		int count = points.size();
		if (count < 3) return false;								// Invalid polygon
		if (asp.airspaceClass == null) return false;					// No airspace class
		if (asp.name == null) return false;							// No airspace name
		if (asp.floor >= 6600) return false;						// Skip airspace with floor at or above 6600 m

		// Ensure that the polygon is closed (the first and last vertex coordinates are the same)
		GeoPoint2 first = (GeoPoint2) points.get(0);
		GeoPoint2 last = (GeoPoint2) points.get(count - 1);
		if (first.lat != last.lat || first.lon != last.lon)
		{
			points.add(first);
			count++;
		}
		asp.originLat = first.lat;
		asp.originLon = first.lon;

		Projection proj = new Projection(first.lat, first.lon);
		asp.polygon = new int[count * 2];
		int i = 0;
		PathBuilder p = new PathBuilder();

		for (GeoPoint2 pt: (ArrayList<GeoPoint2>) points)
		{
			int x = Math.round(proj.lonToX(pt.lon) * 1000.0f);
			int y = Math.round(proj.latToY(pt.lat) * 1000.0f);
			asp.polygon[i++] = x;
			asp.polygon[i++] = y;
			p.add(x, y);
			asp.bounds.extend(pt.lat, pt.lon);
		}
		points.clear();

		return true;
	}

//-----------------------------------------------------------------------------
//	Read airspace polygons from the specified filename
//-----------------------------------------------------------------------------

	public ArrayList readAirspaces(String filename) throws IOException
	{
		BufferedReader reader = null;
		Record current = null;

		try
		{
			fileName = new File(filename).getName();				// Strip path
			reader = new BufferedReader(new FileReader(filename));
			lineNumber = 0;
			for (;;)
			{
				String line = reader.readLine();
				if (line == null)
				{
					break;
				}
				if (lineNumber == 0) line = line.replace("\ufeff", "");	// Remove byte-order-marker (BOM)
				lineNumber++;
				if (!(points.size() <= 0 && current != null) && (line.startsWith("AC ") || line.startsWith("AN ")))
				{
					// Starting new airspace/airway - build previous one
					if (current != null)
					{
						if (buildPolygon(current.airspace) && current.airspace.getPointCount() > 1)
						{
							records.add(current);
							lastRecordEnd = lastLine;
						}
						current.lastLine = lastLine;
					}

					current = new Record();
					current.firstLine = lastRecordEnd + 1;
					current.lineNumber = lineNumber;
					direction = 1;
					points.clear();
				}
				if (current != null)		// Only do this if inside an airspace/airway
				{
					if (!parseLine(line, current.airspace))
					{
						current = null;		// Drop the broken record and resume at the next AC/AN line
					}
				}
			}
			if (current != null)
			{
				// Add final airspace
				if (buildPolygon(current.airspace) && current.airspace.getPointCount() > 1)
				{
					records.add(current);
					current.lastLine = lastLine;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}

		ArrayList airspaces = new ArrayList(records.size());
		for (Record rec: (ArrayList<Record>) records)
		{
			airspaces.add(rec.airspace);
		}

		return airspaces;
	}

//-----------------------------------------------------------------------------
//	Parse a point
//-----------------------------------------------------------------------------

	GeoPoint2 parseCoordinate(String s, int parse[])
	{
		GeoPoint2 pt;
		if (s.indexOf(':') == -1)
		{
			// Decimal degrees format
			String[] f = s.split(" ");
			pt = new GeoPoint2();
			pt.lat = Float.parseFloat(f[0]);
			pt.lon = Float.parseFloat(f[1]);
			return pt;
		}

		String t[] = splitCoordinates(s, parse);
		if (t == null) return null;			// Parse error - for now ignore

		float lat, lon, deg;
		String[] f;

		f = t[0].split(":");
		deg = Integer.parseInt(stripLeadingZeros(f[0]));
		lat = Float.parseFloat(stripLeadingZeros(f[1]));
		if (f.length > 2)
		{
			lat += Float.parseFloat(stripLeadingZeros(f[2])) / 60.0f;
		}
		lat = lat / 60.0f + deg;
		if (t[1].equals("S")) lat = -lat;

		f = t[2].split(":");
		deg = Integer.parseInt(stripLeadingZeros(f[0]));
		lon = Float.parseFloat(stripLeadingZeros(f[1]));
		if (f.length > 2)
		{
			lon += Float.parseFloat(stripLeadingZeros(f[2])) / 60.0f;
		}
		lon = lon / 60.0f + deg;
		if (t[3].equals("W")) lon = -lon;

		pt = new GeoPoint2();
		pt.lat = lat;
		pt.lon = lon;
		return pt;
	}

//-----------------------------------------------------------------------------
//	Return true to continue parsing, false to stop
//-----------------------------------------------------------------------------

	boolean parseLine(String s, Airspace asp)
	{
		try
		{
			if (s.startsWith("AN "))													// Airspace name
			{
				asp.name = s.substring(3).replace('|', ' ');
			}
			else if (s.startsWith("AC "))												// Airspace type/class
			{
				asp.airspaceClass = s.substring(3).trim();
			}
			else if (s.startsWith("AL "))												// Airspace floor
			{
				asp.floor = parseAltitude(s.substring(3));
				if (asp.floor < 0)
				{
					asp.floor = -asp.floor;
					asp.floorAgl = true;
				}
			}
			else if (s.startsWith("AH "))												// Airspace ceiling
			{
				asp.ceiling = parseAltitude(s.substring(3));
				if (asp.ceiling < 0)
				{
					asp.ceiling = -asp.ceiling;
					asp.ceilingAgl = true;
				}
			}
			else if (s.startsWith("DP "))												// Add point
			{
				addPoint(s.substring(3));
			}
			else if (s.startsWith("V "))												// Set variable
			{
				parseVariable(s.substring(2));
			}
			else if (s.startsWith("DC "))												// Draw circle
			{
				addCircle(s.substring(3));
			}
			else if (s.startsWith("DA "))												// Draw arc
			{
				parseArc(s.substring(3));
			}
			else if (s.startsWith("DB "))												// Draw arc between
			{
				parseArcBetween(s.substring(3));
			}
			else
			{
				return true;															// Unknown lines don't count as airspace lines
			}
			lastLine = lineNumber;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

//-----------------------------------------------------------------------------
//	Compute radial scale factors for the given radius string containing a number
//	followed by markup
//-----------------------------------------------------------------------------

	void computeRadiusScales(String s, float[] scale)
	{
		MarkupParser tok = new MarkupParser(s);
		float radius = Float.parseFloat(tok.nextNumber());
		radius *= 1.852f;				// Convert nm to km
		float xscale = radius / Projection.distance(center.lat, center.lon, center.lat, center.lon + 1.0f);
		float yscale = radius / Projection.distance(center.lat, center.lon, center.lat + 1.0f, center.lon);
		scale[0] = xscale;
		scale[1] = yscale;
	}

//-----------------------------------------------------------------------------
//	Return the given coordinate string without leading zeros or leading spaces
//-----------------------------------------------------------------------------

	String stripLeadingZeros(String s)
	{
		int i = 0;
		int length = s.length();
		for (;;)
		{
			char c = s.charAt(i);
			if (c != '0' && c != ' ') break;
			++i;
			if (i == length) return "0";		// All zeros
		}
		return s.substring(i);
	}

//-----------------------------------------------------------------------------
//	Split a coordinate as described by the given string into an array of
//	four strings: 1) lat, 2) lat ref, 3) lon, 4) lon ref
//-----------------------------------------------------------------------------

	String[] splitCoordinates(String s, int[] pindex)
	{
		// Skip indentation
		int i = 0;
		int length = s.length();
		while (i < length)
		{
			char c = s.charAt(i);
			if (c != ' ' && c != ',') break;
			++i;
		}

		// Format: 45:23:10 N 21:02:10 W
		int northSouth = 0, eastWest = 0;
		int start = i;
		while (i < length)
		{
			char c = s.charAt(i);
			if (c == 'N' || c == 'S') northSouth = i;
			if (c == 'E' || c == 'W') eastWest = i;
			if ((c == 'E' || c == 'W')) break;
			++i;
		}
		if (northSouth == 0 || eastWest == 0) return null;
		if (eastWest < northSouth) return null;		// East/West chars before North/South?

		String[] phrases = new String[4];

		phrases[0] = s.substring(start, northSouth).trim();
		phrases[1] = s.substring(northSouth, northSouth + 1);
		// Skip whitespace between North/South indicator and longitude
		while (i < length)
		{
			char c = s.charAt(northSouth + 1);
			if (c != ' ' && c != ',') break;
			++northSouth;
		}
		phrases[2] = s.substring(northSouth + 1, eastWest);
		phrases[3] = s.substring(eastWest, eastWest + 1).trim();
		if (pindex != null) pindex[0] = eastWest + 1;
		return phrases;
	}
}
