/*
 * Tracks which cells of a coarse grid are taken, so a caller can test and claim a spot in one
 * call; a successful claim also marks the cells around it, so nearby points are refused until
 * clear resets the grid.
 */
package views.infobox.flymemap;

import java.util.Arrays;

public class CellGrid {

  int cellWidth;
  int cellHeight;

  int columns;
  int rows;

  byte[] cells;
  int stride;

  /**
   * Cells are wide and short, so a radius of 10 over 100x50 px gives 40x8 cells, 2 columns, 6 rows
   * and stride 3; the spare row and column take the neighbour writes past the last cell.
   */
  public CellGrid(float width, float height, float labelRadiusPx) {
    cellHeight = (int) (labelRadiusPx * 0.8f);
    cellWidth = (int) (labelRadiusPx * 4);
    rows = (int) (height / cellHeight);
    columns = (int) (width / cellWidth);
    stride = columns + 1;
    cells = new byte[stride * (rows + 1)];
  }

  /**
   * Returns true only if the cell was free; points off the grid mark nothing.
   */
  public boolean markCell(int x, int y) {
    int col = x / cellWidth;
    int row = y / cellHeight;
    boolean res = false;
    if (col < columns && col >= 0 && row < rows && row >= 0) {
      int pos = row * stride + col;
      if (cells[pos] == 0) {
        res = true;
        cells[pos] = 1;
        if (row > 0) {
          cells[pos - stride] = 1;
          cells[pos - stride + 1] = 1;
        }
        cells[pos + stride] = 1;
        cells[pos + stride + 1] = 1;
        if (col > 0) {
          cells[pos - 1] = 1;
          if (row > 0) {
            cells[pos - 1 - stride] = 1;
          }
          cells[pos - 1 + stride] = 1;
        }
        cells[pos + 1] = 1;
      }
    }
    return res;
  }

  public void clear() {
    Arrays.fill(cells, (byte) 0);
  }

}
