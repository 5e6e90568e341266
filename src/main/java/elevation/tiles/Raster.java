/*
 * Holds a north-up grid of one-byte elevation samples over a latitude/longitude rectangle, stored
 * row by row with row 0 at maxLat. updateScales derives the pixel-per-degree, kilometre and
 * cell-size fields from bounds, width and height, so it has to run again whenever any of those
 * change, as the constructor and cropTo do. The coordinate helpers convert between degrees and
 * fractional or rounded pixel positions. cropTo, merge, paste and resampleInto build on those
 * helpers to cut, combine and resample grids, and elevation and toShortArray turn bytes into
 * metres.
 */
package elevation.tiles;

import geo.Projection;
import geo.Rect2;

public class Raster {
  public byte[] pixels;
  public int width;
  public int height;
  public Rect2 bounds;
  public float widthKm;
  public float heightKm;
  public float pixelsPerLat;
  public float pixelsPerLon;
  public float cellLat;
  public float cellLon;
  public float degreesPerRow;
  public float degreesPerCol;
  public float rowsPerDegree;
  public float colsPerDegree;

  private void updateScales() {
    this.pixelsPerLon = (float)this.width / this.bounds.lonSpan();
    this.pixelsPerLat = (float)this.height / this.bounds.latSpan();
    // Ground widths are measured along the southern edge and heights along the western edge, so
    // cellLon and cellLat are kilometres per pixel at that corner.
    this.widthKm = Projection.distance(this.bounds.minLat, this.bounds.minLon, this.bounds.minLat, this.bounds.maxLon);
    this.heightKm = Projection.distance(this.bounds.minLat, this.bounds.minLon, this.bounds.maxLat, this.bounds.minLon);
    this.cellLon = this.widthKm / this.width;
    this.cellLat = this.heightKm / this.height;
    this.degreesPerRow = this.bounds.latSpan() / (float)this.height;
    this.degreesPerCol = this.bounds.lonSpan() / (float)this.width;
    this.rowsPerDegree = (float)this.height / this.bounds.latSpan();
    this.colsPerDegree = (float)this.width / this.bounds.lonSpan();
  }

  int floorIndex(float value) {
    // Rounds down for negatives by subtracting almost one before truncating toward zero, so -0.5
    // becomes (int)-1.4999, which is -1, and -1.0 stays -1.
    return value < 0.0F ? (int)(value - 0.9999F) : (int)value;
  }

  public Raster(Rect2 bounds, int w, int h) {
    this.bounds = new Rect2();
    this.bounds.set(bounds);
    this.width = w;
    this.height = h;
    this.updateScales();
  }

  public float yToLat(float y) {
    // Y grows southward: y equal to height maps to minLat, and y equal to 0 maps to minLat plus
    // height/pixelsPerLat, the northern edge.
    return this.bounds.minLat + ((float)this.height - y) / this.pixelsPerLat;
  }

  public int latToRowRounded(float lat) {
    return Math.round(((float)this.height - (lat - this.bounds.minLat) * this.pixelsPerLat));
  }

  public float xToLon(float x) {
    return this.bounds.minLon + x / this.pixelsPerLon;
  }

  public float lonToX(float lon) {
    return(lon - this.bounds.minLon) * this.pixelsPerLon;
  }

  public float latToY(float lat) {
    return(float)this.height - (lat - this.bounds.minLat) * this.pixelsPerLat;
  }

  public int lonToColRounded(float lon) {
    return Math.round((lon - this.bounds.minLon) * this.pixelsPerLon);
  }

  public float rowToLat(int row) {
    return this.bounds.minLat + ((float)this.height - (float)row) / this.pixelsPerLat;
  }

  public float colToLon(int col) {
    return this.bounds.minLon + (float)col / this.pixelsPerLon;
  }

  int ceilIndex(float value) {
    // Truncation toward zero already rounds negatives up, so only positives get the near-one
    // addition: 2.3 becomes 3, while 2.0 stays 2.
    return value < 0.0F ? (int)value : (int)(value + 0.9999F);
  }

  public boolean cropTo(Rect2 target) {
    // The pixel window is taken outward, floor on the low edges and ceil on the high ones, so
    // partially covered pixels are kept. Top rows come from maxLat because y runs southward.
    int x0 = this.floorIndex(this.lonToX(target.minLon));
    int x1 = this.ceilIndex(this.lonToX(target.maxLon));
    int y0 = this.floorIndex(this.latToY(target.maxLat));
    int y1 = this.ceilIndex(this.latToY(target.minLat));

    // Any overlap at all is required; with none, the raster is left unchanged and false is
    // returned.
    if ((x0 < this.width) && (x1 > 0) && (y0 < this.height) && (y1 > 0)) {
      if (x0 < 0) {
        x0 = 0;
      }

      if (x1 > this.width) {
        x1 = this.width;
      }

      if (y0 < 0) {
        y0 = 0;
      }

      if (y1 > this.height) {
        y1 = this.height;
      }

      int cropW = x1 - x0;
      int cropH = y1 - y0;

      // A target that covers the whole grid leaves pixels, bounds and scales untouched.
      if ((x0 == 0) && (y0 == 0) && (cropW == this.width) && (cropH == this.height)) {
        return true;
      }

      byte[] cropped = new byte[cropW * cropH];

      for (int row = y0; row < y1; ++row) {
        int localRow = row - y0;
        if ((localRow >= 0) && (localRow < cropH) && (row < this.height)) {
          for (int col = x0; col < x1; ++col) {
            if (col < this.width) {
              int localCol = col - x0;
              if ((localCol >= 0) && (localCol < this.width)) {
                cropped[localRow * cropW + localCol] = this.pixelAt(col, row);
              }
            }
          }
        }
      }

      // The new bounds come from the clamped pixel edges, not from target, so they snap to the
      // grid. For example, with 200 rows over one degree, y0 = 50 gives a northern edge of minLat
      // + 150/200 = minLat + 0.75.
      Rect2 cropBounds = new Rect2(
              this.rowToLat(y0), this.colToLon(x0),
              this.rowToLat(y1), this.colToLon(x1));
      this.bounds.set(cropBounds);
      this.pixels = cropped;
      this.width = cropW;
      this.height = cropH;
      this.updateScales();
      return true;
    }

    return false;
  }

  public short[] toShortArray() {
    int count = this.width * this.height;
    short[] out = new short[count];

    for (int i = 0; i < count; ++i) {
      int pixel = this.pixels[i] & 255;
      // Uses the same byte-to-metre rule as elevation(), so a stored 10 becomes 300.
      out[i] = pixel == 255 ? -1 : (short)(pixel * 30);
    }

    return out;
  }

  // Elevation in metres of a tile byte: unsigned, 30 m steps, 255 = no data (-1).
  public static int elevation(byte pixel) {
    int value = pixel & 255;
    return value == 255 ? -1 : value * 30;
  }

  public byte pixelAt(int x, int y) {
    // Does no bounds check, so x outside 0..width-1 can read a neighbouring row or throw.
    int index = y * this.width + x;
    return this.pixels[index];
  }

  public byte safePixelAt(int x, int y) {
    // Returns 0 for any position off the grid, instead of reading the array.
    return x >= 0 && x < this.width && y >= 0 && y < this.height ? this.pixels[y * this.width + x] : (byte)0;
  }

  public byte clampedPixelAt(int x, int y) {
    // Each axis is clamped on its own, so (-3, height + 5) reads the bottom-left pixel.
    if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
      if (x >= this.width) {
        x = this.width - 1;
      } else if (x < 0) {
        x = 0;
      }

      if (y >= this.height) {
        y = this.height - 1;
      } else if (y < 0) {
        y = 0;
      }
    }

    return this.pixels[y * this.width + x];
  }

  public Raster() {
  }

  public Raster merge(Raster other) {
    Raster combined = null;
    // When one side has no pixels, the other raster object itself is returned and no new grid is
    // built.
    if (other.pixels == null) {
      return this;
    } else {
      if (this.pixels == null) {
        combined = other;
      } else {
        float minLat = Math.min(this.bounds.minLat, other.bounds.minLat);
        float minLon = Math.min(this.bounds.minLon, other.bounds.minLon);
        float maxLat = Math.max(this.bounds.maxLat, other.bounds.maxLat);
        float maxLon = Math.max(this.bounds.maxLon, other.bounds.maxLon);
        Rect2 rr = new Rect2(minLat, minLon, maxLat, maxLon);
        // The combined grid uses this raster's pixel density, so both inputs are expected to share
        // one scale, since paste copies without resampling. Other is pasted last and wins where
        // the two overlap.
        int rw = Math.round(rr.lonSpan() * this.pixelsPerLon);
        int rh = Math.round(rr.latSpan() * this.pixelsPerLat);
        combined = new Raster(rr, rw, rh);
        combined.paste(this);
        combined.paste(other);
      }
      return combined;
    }
  }

  public void paste(Raster img) {
    if (this.pixels == null) {
      this.pixels = new byte[this.width * this.height];
    }

    // Only the top-left corner of img is located, and the cast truncates toward zero, so an offset
    // of -0.5 becomes column 0 rather than -1.
    int offsetX = (int)(this.lonToX(img.bounds.minLon) + 0.0F);
    int offsetY = (int)(this.latToY(img.bounds.maxLat) + 0.0F);
    if (offsetX < this.width && offsetY < this.height) {
      for(int y = 0; y < img.height; ++y) {
        // Rows above the top edge are skipped, but offsetY still advances until it reaches row 0.
        // The same happens with localX for columns left of the edge.
        if (offsetY >= 0) {
          int localX = offsetX;

          for(int x = 0; x < img.width; ++x) {
            if (localX >= 0) {
              byte pixel = img.pixels[y * img.width + x];
              this.pixels[offsetY * this.width + localX] = pixel;
            }

            ++localX;
            // Copying stops at the right and bottom edges, so img may hang off the grid on any
            // side.
            if (localX >= this.width) {
              break;
            }
          }
        }

        ++offsetY;
        if (offsetY >= this.height) {
          break;
        }
      }

    }
  }

  // Nearest-neighbour sampling of this raster into the area covered by dst.
  public void resampleInto(Raster dst) {
    dst.allocate();
    float srcX0 = this.lonToX(dst.bounds.minLon);
    float srcY0 = this.latToY(dst.bounds.maxLat);
    float srcX1 = this.lonToX(dst.bounds.maxLon);
    float srcY1 = this.latToY(dst.bounds.minLat);
    float srcW = srcX1 - srcX0;
    float srcH = srcY1 - srcY0;
    // s and t are source pixels per destination pixel. Sampling starts half a step in, at the
    // centre of each destination cell. For example, a same-bounds target at half width gives s =
    // 2, so columns 1, 3, 5 and so on are read.
    float s = srcW / (float)dst.width;
    float t = srcH / (float)dst.height;
    float x = srcX0 + s / 2.0F;
    float y = srcY0 + t / 2.0F;

    for (int ty = 0; ty < dst.height; ++ty) {
      int iy = Math.round(y + (float)ty * t);
      // Source rows outside the grid are skipped and source columns to the left are passed over,
      // leaving those destination pixels as they were. A column past the right edge ends the row.
      if (iy >= 0 && iy < this.height) {
        for (int tx = 0; tx < dst.width; ++tx) {
          int ix = Math.round(x + (float)tx * s);
          if (ix < 0) continue;
          if (ix >= this.width) break;
          int srcIdx = this.width * iy + ix;
          int dstIdx = dst.width * ty + tx;
          dst.pixels[dstIdx] = this.pixels[srcIdx];
        }
      }
    }
  }

  public void allocate() {
    if (this.pixels == null) {
      this.pixels = new byte[this.width * this.height];
    }

  }

  public void fill(byte v) {
    // Allocates a grid of width*height bytes first if none exists yet, as allocate does.
    if (this.pixels == null) {
      this.pixels = new byte[this.width * this.height];
    }

    int i = 0;
    while(i < this.pixels.length) {
      this.pixels[i] = v;
      ++i;
    }
  }
}
