package elevation.tiles;

public class PointBuffer {
  public int[] values;
  public int startIndex;
  public int endIndex;
  public int size;
  public float baseValue;
  public boolean flagged;
  public float minX;
  public float minY;
  public float maxX;
  public float maxY;
  // Navigation lines of the moving map: state 0 = none, else from the pilot to (lineLat1, lineLon1)
  // and, with twoLines, also to (lineLat2, lineLon2).
  public int state;
  public float lineLat1;
  public float lineLon1;
  public float lineLat2;
  public float lineLon2;
  public boolean twoLines;

  public PointBuffer(float baseValue) {
    this.values = new int[100];
    this.size = 0;
    this.baseValue = baseValue;
  }

}
