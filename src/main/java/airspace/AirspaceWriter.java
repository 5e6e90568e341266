/*
 * Writes airspaces in the text format that AirspaceParser reads, after reordering the caller's
 * list in place. The first line is a version and precision header. Each airspace then gets a field
 * line with name, origin, class, limits, bounds and a signature id, followed by its vertices as
 * rounded delta pairs. The origin points that the parser re-adds are left out.
 */
package airspace;

import geo.PathSummary;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class AirspaceWriter {

    public int precision = 10;
	
	public AirspaceWriter() {
	}

    /**
     * Builds a sorted index array over parallel floor and area arrays, then refills the same list
     * object in that order.
     */
    private void sortBySize(ArrayList list) {
        final int[] floors = new int[list.size()];
        Integer order[] = new Integer[list.size()];
        final float[] areas = new float[list.size()];
        for (int i = 0; i < list.size(); i ++) {
            order[i] = i;
            Airspace a = (Airspace) list.get(i);
            final int floor = a.getFloor();
            floors[i] = Math.abs(floor);
            areas[i] = a.bounds.lonSpan() * a.bounds.latSpan();
        }

        // Sort by floor first with larger floors on top
        // and then by area with larger area on top

        Arrays.sort(order, new Comparator<Integer>() {

            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Larger absolute floors come first and ties go to the larger bounding area; e.g.
                // floors 500, 2000, 500 with areas 1, 3, 4 give order 2000, then 500/area 4, then
                // 500/area 1.
                if (floors[lhs] > floors[rhs]) return -1;
                else if (floors[lhs] < floors[rhs]) return 1;
                return Float.compare(areas[rhs], areas[lhs]);
            }
        });

        ArrayList newList = new ArrayList(list.size());
        newList.addAll(list);
        list.clear();
        for (int i = 0; i < order.length; i ++) {
            Airspace a = (Airspace) newList.get(order[i]);
            list.add(a);
        }
    }

    /**
     * Combines the class, a hash of name, limits, origin and coordinate sums, and a length that
     * adds every rounded x+y to the array length. Airspaces that match after rounding get the same
     * id, which AirspaceParser's seenIds uses to drop repeats.
     */
    public String signature(Airspace airspace) {
		int length = airspace.polygon.length;
		int sumX = 0;
		int sumY = 0;

		PathSummary summarizer = new PathSummary();
		for (int j = 0; j < airspace.polygon.length; j += 2) {
			int x = airspace.polygon[j];
			int y = airspace.polygon[j + 1];
			if (precision > 1) {
				// Rounded with the same precision as writeFile, so the id follows the written
				// coordinates.
				x = Math.round(x / (float)precision);
				y = Math.round(y / (float)precision);
			}
			summarizer.add(x, y);
            length += x + y;
		}
		sumX = summarizer.sumX();
		sumY = summarizer.sumY();

		String dataString;
		dataString = (airspace.name != null ? airspace.name : "") + '/' + airspace.floor + '/' + airspace.floorAgl + '/' + airspace.ceiling + '/' + airspace.ceilingAgl + '/'
				+ Math.round(10000 * airspace.originLon) + '/' + Math.round(10000 * airspace.originLat) + '/' + sumX + '/' + sumY;

		return (airspace.airspaceClass != null ? airspace.airspaceClass : "") +
				Integer.toHexString(dataString.hashCode()) + Integer.toHexString(length);
	}

	public void writeFile(ArrayList airspaces, String fileName) {
		OutputStream stream;
		Airspace airspace;
		StringBuilder coords;

        sortBySize(airspaces);

		try {
			DecimalFormat df = new DecimalFormat("0.0000");
			// English symbols force '.' as decimal separator, which Float.parseFloat in the parser
			// needs.
			df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

			stream = new FileOutputStream(fileName);
			stream.write(("ver=202103,prec=" + precision + "\n").getBytes());
			coords = new StringBuilder();

			for (int i = 0; i < airspaces.size(); i++) {
				airspace = (Airspace)airspaces.get(i);

				int fromPoint;
				// Commas become spaces because fields are split on commas.
				String out = "#" + airspace.name.replace(',', ' ') +
						",start=" + df.format(airspace.originLat) + '/' + df.format(airspace.originLon) + ",cc=" + airspace.airspaceClass.replace(',', ' ') +
						",lo=" + (airspace.floorAgl ? "AGL:" : "") + airspace.floor + 
						",hi=" + (airspace.ceilingAgl ? "AGL:" : "") + airspace.ceiling + 
						",bounds=" + df.format(airspace.bounds.minLat) + '/' + df.format(airspace.bounds.minLon) + '/' +
						df.format(airspace.bounds.maxLat) + '/' + df.format(airspace.bounds.maxLon) +
						",id=" + signature(airspace);
				stream.write((out + "\n").getBytes());

                coords.setLength(0);

				fromPoint = 0;
				int x = airspace.polygon[0], y = airspace.polygon[1];
				// A leading origin is dropped because the parser re-adds (0,0) when the first
				// delta is nonzero.
				if (y == 0 && x == 0) {
					// Skip first point if it is like origin.
					fromPoint = 2;
				}

				int untilPoint = airspace.polygon.length;
				// Trailing origin points are dropped since the parser appends a closing (0,0); at
				// least one point always stays.
				while (untilPoint > 2) {
                    // Skip trailing points that lie at the origin.
					x = airspace.polygon[untilPoint - 2];
					y = airspace.polygon[untilPoint - 1];
					if (x != 0 || y != 0) {
						break;
					}
					untilPoint -= 2;
				}

				int dx = 0, dy = 0;
                int lx = 0, ly = 0;
				for (int j = fromPoint; j < untilPoint; j += 2) {
					x = airspace.polygon[j];
					y = airspace.polygon[j + 1];
					if (precision > 1) {
						// Each point is rounded before differencing, so the parser's running sum
						// reproduces rounded absolute values without accumulated error; with
						// precision 10, 0,0,50,0,50,50,0,0 is written as "5 0 0 5".
						x = Math.round(x / (float)precision);
						y = Math.round(y / (float)precision);
					}
					if (coords.length() > 0) {
						coords.append(" ");
					}

					dx = x - lx;
					dy = y - ly;
					lx = x;
					ly = y;
					coords.append(dx);
					coords.append(" ");
					coords.append(dy);
				}
				stream.write((coords.append("\n").toString()).getBytes());
			}

			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
