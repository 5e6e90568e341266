/*
 * Elevation profile record for a line of lengthKm; the constructor reserves 100 value slots and
 * starts size at 0, and callers fill the rest.
 */
package elevation.tiles;

public class TerrainProfile {
  public int[] values;
  public int maxElevation;
  public int minElevation;
  public int size;
  public float lengthKm;
  public boolean groundHit;
  public float hitLat;
  public float hitLon;
  public float endLat;
  public float endLon;

  public TerrainProfile(float lengthKm) {
    this.values = new int[100];
    this.size = 0;
    this.lengthKm = lengthKm;
  }

}
