package elevation.tiles;

public class PointBuffer {
  public int[] values;
  public int maxElevation;
  public int minElevation;
  public int size;
  public float baseValue;
  public boolean groundHit;
  public float hitLat;
  public float hitLon;
  public float endLat;
  public float endLon;

  public PointBuffer(float baseValue) {
    this.values = new int[100];
    this.size = 0;
    this.baseValue = baseValue;
  }

}
