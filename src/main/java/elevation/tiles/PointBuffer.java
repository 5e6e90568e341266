package elevation.tiles;

public class PointBuffer {
  public int[] values;
  public int maxElevation;
  public int minElevation;
  public int size;
  public float baseValue;
  public boolean flagged;
  public float minX;
  public float minY;
  public float maxX;
  public float maxY;

  public PointBuffer(float baseValue) {
    this.values = new int[100];
    this.size = 0;
    this.baseValue = baseValue;
  }

}
