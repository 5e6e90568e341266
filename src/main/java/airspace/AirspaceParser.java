/*
 * Reads the per-tile ".as" format that AirspaceWriter produces. The first line is a header
 * carrying prec; after it, each airspace is a "#" line of comma-separated key=value fields
 * followed by a line of space-separated coordinate delta pairs. Deltas are summed into absolute
 * vertices, closed at the origin (0,0) and multiplied by the precision. seenIds persists across
 * loadFile calls, so an id already loaded from another file is skipped, and airspaces outside
 * filterBounds are dropped.
 */
package airspace;

import common.MarkupParser;

import geo.Rect2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class AirspaceParser {
	public ArrayList airspaces;
	public String header;

	HashSet seenIds = new HashSet();
	Rect2 filterBounds = null;

	public AirspaceParser() {
		airspaces = new ArrayList();
	}

	private String extractField(String line, String key) {
		// Searching for ",key=" never matches the leading name field, which is why AirspaceWriter
		// replaces commas in names.
		int pos = line.indexOf("," + key + "=");
		if (pos == -1) {
			return null;
		}

		int endPos;
		// Skips the comma, key and '=': for ",lo=500,hi=…" and key "lo", begPos points at "500".
		int begPos = pos + key.length() + 2;
		endPos = line.indexOf(',', begPos);
		return endPos != -1 ? line.substring(begPos, endPos) : line.substring(begPos);
	}

	private int extractIntField(String line, String key) {
		int result = 0;
		String field = extractField(line, key);
		if (field != null) {
			result = MarkupParser.parseLeadingInt(field);
		}
		return result;
	}

	public int loadFile(String path, Rect2 filterBounds) {
		BufferedReader reader;
		Airspace airspace;
		int precision;
		int count = 0;
		int x, y;
		int dx, dy;

		this.filterBounds = filterBounds;

		ArrayList coords;
		int pos, start, end, pend;
		int ccount;
		String coordinateLine;
		String line, value, id;
		String[] bounds;
		String[] origin;

		reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			boolean headerRead = false;
			int filePrecision = 1;
			coords = new ArrayList();

			while ((line = reader.readLine()) != null) {
				if (!headerRead) {
					header = line;
					precision = extractIntField(line, "prec");
					// A missing or non-positive prec keeps the factor at 1.
					if (precision > 1) {
						filePrecision = precision;
					}
					headerRead = true;
				} else {
					// Stray lines are skipped until a '#' line starts the next pair.
					if (!line.startsWith("#")) {
						continue;
					}

					// Line pairs. First line is a header, second has coordinates.
					coordinateLine = reader.readLine();
					if (coordinateLine == null) {
						break;
					}

					airspace = new Airspace();

					start = 1;
					end = line.indexOf(',');
					airspace.name = line.substring(start, end);

					id = extractField(line, "id");
					// The coordinate line was already read, so skipping here also consumes it.
					if (seenIds.contains(id)) {
						continue;
					}

					value = extractField(line, "lo");
					if (value.startsWith("AGL:")) {
						value = value.substring(4);
						airspace.floorAgl = true;
					}
					airspace.floor = MarkupParser.parseLeadingInt(value);

					value = extractField(line, "hi");
					if (value.startsWith("AGL:")) {
						value = value.substring(4);
						airspace.ceilingAgl = true;
					}
					airspace.ceiling = MarkupParser.parseLeadingInt(value);

					value = extractField(line, "cc");
					airspace.airspaceClass = value;

					value = extractField(line, "bounds");
					bounds = value.split("/");
					airspace.bounds = new Rect2();
					airspace.bounds.extend(Float.parseFloat(bounds[0]), Float.parseFloat(bounds[1]));
					airspace.bounds.extend(Float.parseFloat(bounds[2]), Float.parseFloat(bounds[3]));

					// Checked before decoding coordinates, so filtered airspaces cost no parsing.
					if (filterBounds != null && !filterBounds.intersects(airspace.bounds)) {
						// airspace outside bounds of interest.
						continue;
					}

					value = extractField(line, "start");
					origin = value.split("/");
					airspace.originLat = Float.parseFloat(origin[0]);
					airspace.originLon = Float.parseFloat(origin[1]);

					ccount = 0;
					dx = 0;
					dy = 0;
					String cline = coordinateLine;
					pend = cline.length();
					coords.clear();
					start = 0;
					while (true) {
						// Each step reads one delta pair separated by spaces.
						pos = cline.indexOf(' ', start);
						x = MarkupParser.parseIntAt(cline, start, pos);
						start = pos + 1;

						pos = cline.indexOf(' ', start);
						y = MarkupParser.parseIntAt(cline, start, pos != -1 ? pos : pend);
						start = pos + 1;

						// A polygon always starts at the origin, so a nonzero first delta gets
						// (0,0) in front; e.g. "5 0 0 5" yields (0,0),(5,0),(5,5).
						if (ccount == 0 && (x != 0 || y != 0)) {
							coords.add(0);
							coords.add(0);
							++ccount;
						}

						dx = dx + x;
						dy = dy + y;
						coords.add(dx);
						coords.add(dy);
						++ccount;

						if (start == 0) {
							break;
						}
					}

					// Fewer than three points is not a polygon.
					if (ccount < 3) {
						continue;
					}

					// Append the origin (0,0) unless the last vertex already is the origin.
					if (((Integer) coords.get(coords.size() - 2)).intValue() != 0 || ((Integer) coords.get(coords.size() - 1)).intValue() != 0) {
						coords.add(0);
						coords.add(0);
					}

					airspace.polygon = new int[coords.size()];
					for (int i = 0; i < coords.size(); i++) {
						// With prec=10 the example above becomes 0,0,50,0,50,50,0,0 after the
						// closing origin is added.
						airspace.polygon[i] = ((Integer) coords.get(i)).intValue() * filePrecision;
					}
					// The id is recorded only on success, so an airspace filtered out here can
					// still load from a later file.
					seenIds.add(id);
					airspaces.add(airspace);
					count++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// Counts airspaces added by this call only; after an IOException, those read before the
		// error are kept.
		return count;
	}
}
