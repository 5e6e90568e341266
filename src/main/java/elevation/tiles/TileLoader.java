/*
 * Gathers whole-degree elevation tiles, each 200 by 200 bytes, into Raster grids, along with the
 * feature records stored beside them. tileKeysIn turns an area into integer (lat, lon) pairs.
 * tileKey and tileCode name each tile and the block that holds it, and the subclass's gelPath maps
 * those names to a file. loadArea and loadTile read the files, drop any whose length is wrong, and
 * collect features. When a tile has neither data nor features, a rectangle covering that tile is
 * added in their place. tilesFor lets the subclass prefetch the files before any loading starts.
 */
package elevation.tiles;

import common.FileUtil;
import common.MarkupParser;

import geo.Rect2;

import terrain.relief.PathRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class TileLoader {
  String featureDir;
  String dataDir;

  /**
   * Appends every segment from the tile's .fea file and returns how many were added. It returns 0
   * when the file is absent. After an IOException it prints the error and returns the count read
   * so far, and the record is closed in every case.
   */
  int loadFeatureList(String tileKey, ArrayList features) {
    int featureCount = 0;
    PathRecord record = new PathRecord();
    String featurePath = this.featureDir + "/" + tileKey + ".fea";
    if (!(new File(featurePath)).isFile()) {
      return 0;
    } else {
      try {
        record.open(featurePath);

        PathRecord.PathSegment feature;
        while ((feature = record.next()) != null) {
          features.add(feature);
          ++featureCount;
        }
      } catch (IOException exception) {
        exception.printStackTrace();
      } finally {
        record.close();
      }

      return featureCount;
    }
  }

  // Returns the whole-degree tiles covering the area as a flat list of (lat, lon) pairs.
  ArrayList tileKeysIn(Rect2 area) {
    float latStart = area.minLat;
    int startLatInt = (int)latStart;
    // Casting truncates toward zero, so negatives are moved down one to reach the southern or
    // western tile edge: -0.5 gives 0 - 1 = -1.
    if (latStart < 0.0F) {
      startLatInt -= 1;
    }

    float lonStartRaw = area.minLon;
    int startLonInt = (int)lonStartRaw;
    if (lonStartRaw < 0.0F) {
      startLonInt -= 1;
    }

    float latEndRaw = area.maxLat;
    int endLatInt = (int)latEndRaw;
    if (latEndRaw < 0.0F) {
      endLatInt -= 1;
    }

    float lonEndRaw = area.maxLon;
    int endLonInt = (int)lonEndRaw;
    if (lonEndRaw < 0.0F) {
      endLonInt -= 1;
    }

    ArrayList keys = new ArrayList();

    for(int effectiveLatStart = startLatInt; effectiveLatStart <= endLatInt; ++effectiveLatStart) {
      // A tile whose start lies on the area's top or right edge adds nothing, so an area from 45.0
      // to 46.0 yields only latitude 45, not 46. Latitude is the outer loop, so pairs come in
      // rows.
      if (Math.abs(effectiveLatStart - area.maxLat) < 0.001) {
        return keys;
      }

      for(int effectiveLonStart = startLonInt; effectiveLonStart <= endLonInt; ++effectiveLonStart) {
        if (Math.abs(effectiveLonStart - area.maxLon) < 0.001) {
          break;
        }

        keys.add(effectiveLatStart);
        keys.add(effectiveLonStart);
      }
    }

    return keys;
  }

  abstract String gelPath(String code, String tileKey);

  abstract void prefetch(ArrayList tileKeys);

  public Raster loadTileAt(float lat, float lon, ArrayList features, HashSet loaded) {
    // Loads a one-degree square centred on the point, which usually touches four tiles.
    Rect2 area = new Rect2(lat - 0.5F, lon - 0.5F, lat + 0.5F, lon + 0.5F);
    return this.loadArea(area, features, loaded);
  }

  public Raster loadArea(Rect2 area, ArrayList features, HashSet loaded) {
    // 200 pixels a degree, as in the tiles, so that each tile is pasted pixel for pixel
    Raster aggregate = new Raster(area, Math.round(area.lonSpan() * 200), Math.round(area.latSpan() * 200));
    // where no tile is pasted the elevation is unknown (255 = no data), not sea level
    aggregate.fill((byte) 255);
    ArrayList keys = this.tileKeysIn(area);

    for(int i = 0; i < keys.size(); i += 2) {
      // keys alternates latitude and longitude, so each step of two reads one tile.
      int iLat = (Integer)keys.get(i);
      int iLon = (Integer)keys.get(i + 1);
      Rect2 tileBounds = new Rect2(iLat, iLon, iLat + 1, iLon + 1);
      Raster tile = new Raster(tileBounds, 200, 200);
      String tileKey = this.tileKey(iLat, iLon);
      String tileCode = this.tileCode(iLat, iLon);
      String path = this.gelPath(tileCode, tileKey);
      byte[] bytes = FileUtil.readBytes(path);
      tile.pixels = bytes;
      if (bytes != null) {
        // A tile with the wrong length is deleted and skipped entirely, including its features, so
        // it can be fetched again.
        if (bytes.length != tile.width * tile.height) {
          (new File(path)).delete();
          continue;
        }

        aggregate.paste(tile);
      }

      // The loaded set keeps features of a tile from being added twice across calls. A null set
      // means features are read every time.
      if (features != null && (loaded == null || !loaded.contains(tileKey))) {
        int count = this.loadFeatureList(tileKey, features);
        // With no features and no elevation data, the tile's rectangle is added as a feature in
        // their place.
        if (count == 0 && tile.pixels == null) {
          features.add((new PathRecord()).rectangle(tileBounds.minLat, tileBounds.minLon, tileBounds.maxLat, tileBounds.maxLon));
        }

        if (loaded != null) {
          loaded.add(tileKey);
        }
      }
    }

    return aggregate;
  }

  public Raster loadTile(int iLat, int iLon, ArrayList features) {
    Rect2 tileBounds = new Rect2(iLat, iLon, iLat + 1, iLon + 1);
    Raster tile = new Raster(tileBounds, 200, 200);
    String tileKey = this.tileKey(iLat, iLon);
    String tileCode = this.tileCode(iLat, iLon);
    String path = this.gelPath(tileCode, tileKey);
    byte[] bytes = FileUtil.readBytes(path);
    if (bytes != null && bytes.length != tile.width * tile.height) {
      // a truncated download: drop it so that it is fetched again
      (new File(path)).delete();
      bytes = null;
    }
    tile.pixels = bytes;
    if (features != null) {
      int count = this.loadFeatureList(tileKey, features);
      // Runs after the length check, so a deleted truncated tile also counts as having no data.
      if (count == 0 && tile.pixels == null) {
        features.add((new PathRecord()).rectangle(tileBounds.minLat, tileBounds.minLon, tileBounds.maxLat, tileBounds.maxLon));
      }
    }

    return tile;
  }

  public ArrayList tilesFor(Rect2 area) {
    ArrayList blocks = this.tileKeysIn(area);
    // Files are fetched before the keys are handed back, so later loadTile calls find them on
    // disk.
    this.prefetch(blocks);
    return blocks;
  }

  // Builds keys like "n45e7" or "s12w70".
  public String tileKey(int iy, int ix) {
    StringBuilder stringBuilder = new StringBuilder();
    char c1 = iy < 0 ? 's' : 'n';
    stringBuilder.append(String.valueOf(c1));
    stringBuilder.append(Math.abs(iy));
    c1 = ix < 0 ? 'w' : 'e';

    stringBuilder.append(c1);
    stringBuilder.append(Math.abs(ix));
    return stringBuilder.toString();
  }

  public int[] parseTileKey(String tileKey) {
    // The latitude digits follow the hemisphere letter, and the first later non-digit marks
    // longitude: "s12w70" gives {-12, -70}. A key with no second letter gives null.
    String yStr = tileKey.substring(1);
    int parsedY = MarkupParser.parseLeadingInt(yStr);
    if (tileKey.charAt(0) == 's') {
      parsedY = -parsedY;
    }

    int parsedX = 0;

    for(int i = 1; i < tileKey.length(); ++i) {
      char cur = tileKey.charAt(i);
      if (!Character.isDigit(cur)) {
        String xStr = tileKey.substring(i + 1);
        parsedX = MarkupParser.parseLeadingInt(xStr);
        if (cur == 'w') {
          parsedX = -parsedX;
        }

        return new int[]{parsedY, parsedX};
      }
    }

    return null;
  }

  // Two-letter code of the archive block: 16 degrees of longitude by 10 degrees of latitude.
  String tileCode(float lat, float lon) {
    // Shifts coordinates to be non-negative before dividing. For example, lat 45 and lon 7 give
    // (7+180)/16 = 11 and (45+90)/10 = 13, so the code is "ln".
    int codeIx = ((int)lon + 180) / 16;
    int codeIy = ((int)lat + 90) / 10;
    char[] codeChars = new char[]{(char)(97 + codeIx), (char)(97 + codeIy)};
    String codeStr = new String(codeChars);
    return codeStr;
  }
}
