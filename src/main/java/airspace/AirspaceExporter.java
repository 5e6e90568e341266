/*
 * Converts OpenAir files into per-tile airspace files. All sources are parsed and merged, and a
 * file that fails to parse is reported and skipped. Then, for every tile of TileGrid, the
 * airspaces whose bounds intersect the tile are written to targetFile plus the tile number plus
 * ".as". The fields airspaces and path hold the current tile's list and name for saveChunk and are
 * overwritten per tile.
 */
package airspace;

import geo.Rect2;
import geo.TileGrid;

import java.io.File;
import java.util.ArrayList;

public class AirspaceExporter {

	private ArrayList airspaces;
	private String path;

	public AirspaceExporter(String targetFile) {
		airspaces = new ArrayList();
		path = targetFile;
	}
	
	/**
	 * Creates the parent directories first so the FileOutputStream inside AirspaceWriter can open
	 * the file.
	 */
	private void saveChunk() {
		File dir = new File(this.path);
		File directory = new File(dir.getParent());
		directory.mkdirs();

		AirspaceWriter writer = new AirspaceWriter();
		writer.writeFile(airspaces, path);
	}

	public void exportAll(ArrayList filesToImport, String targetFile) {
		// This local list shadows the field: it holds every parsed airspace, while this.airspaces
		// holds only the current tile's subset.
		ArrayList airspaces = new ArrayList();
		for (int i = 0; i < filesToImport.size(); i++) {
			String sourceFile = (String) filesToImport.get(i);
			OpenAirParser parser = new OpenAirParser();
			ArrayList imported = null;
			try {
				imported = parser.readAirspaces(sourceFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (imported != null) {
                airspaces.addAll(imported);
            }
		}

		for (int i = 0, n = TileGrid.tileCount(); i < n; i ++) {
            // Tile ids passed to TileGrid are 1-based, and the file suffix uses the same id, e.g.
            // tile index 0 writes "<target>1.as".
            Rect2 tileBounds = TileGrid.tileBounds(i + 1);
            this.airspaces.clear();
            for (int j = 0; j < airspaces.size(); j++) {
                Airspace a = (Airspace) airspaces.get(j);
                if (a.bounds.intersects(tileBounds)) {
                    this.airspaces.add(a);
                }
            }

            this.path = targetFile + (i + 1) + ".as";
            saveChunk();
		}
	}
}
