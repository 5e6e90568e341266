package terrain.relief;

import terrain.relief.ColorPalette;

public class HillshadeRenderer {

    // ==================== Lighting parameters (settable) ====================
    /** Light source azimuth direction in degrees. 0 = north, clockwise to east. */
    public double azimuth = 315.0;

    /** Light source altitude angle in degrees (0 = horizon, 90 = zenith). */
    public double altitude = 65.0;

    /** Number of azimuth directions to average for multi-directional shading. */
    public int directionCount = 2;

    /** Step angle in degrees between consecutive light directions. */
    public int azimuthStep = 270 / 2;

    /** Gradient computation denominator: 8 * cellSize in pixels. Settable via setZFactor(). */
    private double gradientDivisor = 240.0;

    // ==================== Rendering parameters (settable) ====================
    /** Vertical exaggeration factor applied to slope arctangent. */
    public float zFactor = 2.0f;

    /** When altitude is within 1 degree of zenith, use simplified flat shading. */
    private boolean flat = false;

    /** Divisor for brightness attenuation based on pixel color sum. */
    public int colorDivisor = 4;

    /** Brightness offset added to R, G, and B channels independently before shading. */
    public int brightnessOffset = 0;

    // ==================== Computed lighting state ====================
    /** Light source zenith angle in radians (90 - altitude). */
    private double zenithRad;
    /** Sine of the light zenith angle. */
    private double sinZenith;
    /** Cosine of the light zenith angle. */
    private double cosZenith;
    /** Precomputed light azimuth angles in radians for each direction. */
    private double[] azimuthRads;

    // ==================== Internal state ====================
    private final int width;
    private final int height;
    private final short[] elevations;
    private ColorPalette palette;

    // ==================== Constructor ====================

    public HillshadeRenderer(short[] elevationMap, int imageWidth, int imageHeight, ColorPalette colorPalette) {
        this.width = imageWidth;
        this.height = imageHeight;
        this.elevations = elevationMap;
        this.palette = colorPalette;
    }

    // ==================== Internal methods ====================

    private void computeLighting() {
        zenithRad = (90.0 - altitude) * Math.PI / 180.0;
        sinZenith = Math.sin(zenithRad);
        cosZenith = Math.cos(zenithRad);

        azimuthRads = new double[directionCount];
        flat = false;

        for (int i = 0; i < directionCount; i++) {
            double angle = 360.0 - (azimuth + azimuthStep * i) % 360.0 + 90.0;
            if (angle >= 360.0) angle -= 360.0;
            azimuthRads[i] = angle * Math.PI / 180.0;
        }

        if (Math.abs(altitude - 90.0) < 1.0) {
            flat = true;
        }
    }

    // ==================== Setter methods ====================

    /**
     * Set the Z-factor for vertical exaggeration.
     *
     * @param zFactor  vertical exaggeration multiplier
     * @param cellSize pixel size; the gradient divisor is set to 8 * cellSize
     * @return this renderer for method chaining
     */
    public HillshadeRenderer setZFactor(float zFactor, int cellSize) {
        this.zFactor = zFactor;
        this.gradientDivisor = cellSize * 8;
        return this;
    }

    /**
     * Set the light source direction and altitude.
     *
     * @param azimuthDeg      light source azimuth in degrees (0 = north, clockwise)
     * @param altitudeDeg     light source altitude in degrees (0 = horizon, 90 = zenith)
     * @param numOfDirections number of directions to average for multi-directional shading
     *                        (1 = single direction, 2 = two directions, etc.)
     * @return this renderer for method chaining
     */
    public HillshadeRenderer setLight(double azimuthDeg, double altitudeDeg, int numOfDirections) {
        this.azimuth = azimuthDeg;
        this.altitude = altitudeDeg;
        this.directionCount = numOfDirections;
        this.azimuthStep = 270 / numOfDirections;
        return this;
    }

    // ==================== Main rendering methods ====================

    /**
     * Render a complete hillshaded image.
     * Produces color elevation mapped to a color palette, darkened by hillshade.
     *
     * @return packed ARGB pixels
     */
    public int[] render() {
        computeLighting();
        int[] result = new int[width * height];
        int bottomBoundary = width * height - width - 1;
        int topBoundary = width + 1;

        int brightness = brightnessOffset;
        int cDiv = colorDivisor;
        ColorPalette pal = palette;

        for (int i = 0; i < result.length; i++) {
            short elevation = elevations[i];
            int color = pal.colorFor(elevation);

            if (elevation >= 0 && i > topBoundary && i < bottomBoundary) {
                int shade = shade(i);
                int red = ((color >> 16) & 0xFF) + brightness;
                int green = ((color >> 8) & 0xFF) + brightness;
                int blue = (color & 0xFF) + brightness;

                if (shade > 0) {
                    float multiplier = (shade / 255.0f) * ((red + green + blue) / cDiv);
                    red -= multiplier;
                    if (red < 0) red = 0;
                    green -= multiplier;
                    if (green < 0) green = 0;
                    blue -= multiplier;
                    if (blue < 0) blue = 0;
                }
                if (red > 255) red = 255;
                if (green > 255) green = 255;
                if (blue > 255) blue = 255;

                color = 0xFF000000 | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
            }
            result[i] = color;
        }
        return result;
    }

    /**
     * Compute the hillshade darkening value at a single pixel.
     * The 3x3 Sobel neighborhood is labeled as:
     * <pre>
     *   a b c
     *   d e f
     *   g h i
     * </pre>
     * Horizontal gradient: {@code dz/dx = (c + 2f + i) - (a + 2d + g)}
     * Vertical gradient:   {@code dz/dy = (g + 2h + i) - (a + 2b + c)}
     *
     * @param i pixel index
     * @return 255 minus the lit intensity, or 0 where the center elevation is negative
     */
    public int shade(int i) {
        final int W = width;
        int neighborIndex = i - W;
        short elevA = elevations[neighborIndex - 1];
        short elevB = elevations[neighborIndex];
        short elevC = elevations[neighborIndex + 1];

        neighborIndex += W - 1;
        short elevD = elevations[neighborIndex];
        short elevE = elevations[neighborIndex + 1];
        if (elevE < 0) return 0;
        short elevF = elevations[neighborIndex + 2];

        neighborIndex += W;
        short elevG = elevations[neighborIndex];
        short elevH = elevations[neighborIndex + 1];
        short elevI = elevations[neighborIndex + 2];

        double gdiv = gradientDivisor;
        double dzdx = ((2 * elevF + elevC + elevI) - (2 * elevD + elevA + elevG)) / gdiv;
        double dzdy = ((elevG + 2 * elevH + elevI) - (elevA + 2 * elevB + elevC)) / gdiv;

        double slopeRad = Math.atan(zFactor * Math.sqrt(dzdx * dzdx + dzdy * dzdy));
        double aspectRad = Math.PI / 2;

        if (dzdx != 0) {
            aspectRad = Math.atan2(dzdy, -dzdx);
            if (aspectRad < 0) {
                aspectRad += 2 * Math.PI;
            }
        } else if (!(dzdy > 0)) {
            // a positive dz/dy keeps the aspect at PI/2
            if (dzdy < 0) {
                aspectRad = 3 * Math.PI / 2;
            } else {
                aspectRad = 0;
            }
        }

        double shadeValue;
        int result;

        if (flat) {
            shadeValue = cosZenith * Math.cos(slopeRad);
            result = (int) (shadeValue * 255);
        } else if (directionCount > 1) {
            double sum = 0.0;
            for (int dir = 0; dir < directionCount; dir++) {
                double hillshade = cosZenith * Math.cos(slopeRad) +
                        sinZenith * Math.sin(slopeRad) * Math.cos(azimuthRads[dir] - aspectRad);
                sum += hillshade * 255;
            }
            result = (int) (sum / directionCount);
        } else {
            shadeValue = cosZenith * Math.cos(slopeRad) +
                    sinZenith * Math.sin(slopeRad) * Math.cos(azimuthRads[0] - aspectRad);
            result = (int) (shadeValue * 255);
        }

        return 255 - result;
    }
}
