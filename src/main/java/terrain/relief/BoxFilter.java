package terrain.relief;

/**
 * Box filters for elevation images. Cells below the no-data value are left as they are and
 * are not mixed into their neighbours.
 */
public class BoxFilter {
    private final short noData;

    public BoxFilter(short noData) {
        this.noData = noData;
    }

    /** Mean over a kernelW x kernelH window, rounded (a rounding of 2 rounds half up). */
    public short[] smooth(short[] px, int w, int h, int kernelW, int kernelH, int rounding) {
        short[] out = new short[w * h];
        int rx = kernelW / 2;
        int ry = kernelH / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (px[i] < noData) {
                    out[i] = px[i];
                    continue;
                }
                int sum = 0;
                int n = 0;
                for (int yy = Math.max(0, y - ry); yy <= Math.min(h - 1, y + ry); yy++) {
                    int row = yy * w;
                    for (int xx = Math.max(0, x - rx); xx <= Math.min(w - 1, x + rx); xx++) {
                        short v = px[row + xx];
                        if (v >= noData) {
                            sum += v;
                            n++;
                        }
                    }
                }
                out[i] = (short) ((sum + n / rounding) / n);
            }
        }
        return out;
    }

    /** Extends valid elevations into neighbouring no-data cells, up to radius cells (in place). */
    public void spread(short[] px, int w, int h, int radius) {
        for (int r = 0; r < radius; r++) {
            short[] src = px.clone();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    if (src[i] >= noData) continue;
                    int sum = 0;
                    int n = 0;
                    if (x > 0 && src[i - 1] >= noData) { sum += src[i - 1]; n++; }
                    if (x < w - 1 && src[i + 1] >= noData) { sum += src[i + 1]; n++; }
                    if (y > 0 && src[i - w] >= noData) { sum += src[i - w]; n++; }
                    if (y < h - 1 && src[i + w] >= noData) { sum += src[i + w]; n++; }
                    if (n > 0) px[i] = (short) (sum / n);
                }
            }
        }
    }
}
