/*
 * Builds a packed ARGB relief image for a lat/lon rectangle from elevation tiles. render picks a
 * path from the pixel density per 1/200 degree. The high-quality path merges tiles into one
 * raster, shrinks and box-smooths it, scales it back up to width×height with bilinear sampling,
 * then shades it and draws contours. The low-quality path resamples each tile straight onto the
 * image grid and smooths it once. Both paths write pixels and highDetail and end by recomputing
 * pixelScaleX/Y from grid.
 */
package terrain.relief;

import terrain.relief.ColorPalette;
import elevation.tiles.Raster;
import elevation.tiles.TileLoader;
import geo.Rect2;
import java.util.ArrayList;

public class ReliefImage {

	private TileLoader tileSource;
	/**
	 * Copied from the bounds in setup. It is replaced by the resizer's bounds, and after
	 * high-quality rendering by the merged raster's bounds.
	 */
	public Rect2 grid; // lat/lon bounds
	public int width, height;
	/**
	 * Pixels per degree. These must be recomputed with updateScales whenever width, height or grid
	 * change, because resampleToGrid reads them.
	 */
	public float pixelScaleX, pixelScaleY;
	public int[] pixels;
	private boolean highDetail;
	public boolean useHillshade;
	/**
	 * Handed to every loadTile call in both tile-loading methods.
	 */
	public ArrayList features=new ArrayList();
	
	public ReliefImage(Rect2 _bounds, int _width, int _height, TileLoader _tileLoader,boolean useResizer) {
		// Created before setup because setup fills it through grid.set.
		this.grid = new Rect2();
		highDetail = true;
		useHillshade = true;
		setup(_bounds, _width, _height, _tileLoader, useResizer);
	}

	// Weighted average of two colors, channel by channel, fully opaque
	private int blend(int color1, int color2, int weight1, int weight2) {
		// Uses integer division per channel, so weights must not sum to zero. For example,
		// blending a channel of 200 with black at weights 100 and 30 gives 20000/130 = 153.
		int total = weight1 + weight2;
		return 0xff000000 | ((color1 >> 16 & 0xff) * weight1 + (color2 >> 16 & 0xff) * weight2) / total << 16
				| ((color1 >> 8 & 0xff) * weight1 + (color2 >> 8 & 0xff) * weight2) / total << 8
				| (weight1 * (color1 & 0xff) + weight2 * (color2 & 0xff)) / total;
	}

	// Tints inner pixels towards their quantized palette color and darkens those whose
	// contour band lies above the band of one of their four neighbours.
	private void drawContours(short[] elevations, int[] colors, int colorStep, int contourInterval, int contourWeight, ColorPalette palette) {
		if (contourWeight < 1)
			contourWeight = 1;
		// The border rows and columns are skipped because each pixel reads the neighbours at ±1
		// and ±width.
		for (int y = 1; y < height - 1; y++) {
			int left = width * y;
			for (int x = 1; x < width - 1; x++) {
				// left always trails center by one. It starts at column 0 of the row and is
				// advanced to center at the end of each step.
				int center = left + 1;
				int upBand = elevations[center - width] / contourInterval;
				int leftBand = elevations[left] / contourInterval;
				short elevation = elevations[center];
				int colorBand = elevation / colorStep;
				int band = elevation / contourInterval;
				int rightBand = elevations[center + 1] / contourInterval;
				int downBand = elevations[center + width] / contourInterval;
				int color = colors[center];
				// The only caller passes colorStep 1, so there only the contour darkening below
				// applies.
				if (colorStep > 1)
					color = blend(color, palette.colorFor(colorBand * colorStep), 100, contourWeight);
				// A pixel is darkened only on the upper side of a band boundary, so lines are one
				// pixel wide. With an interval of 50, a centre of 120 (band 2) beside 95 (band 1)
				// is darkened, but the 95 pixel is not.
				if (contourInterval > 1 && (band > upBand || band > leftBand || band > rightBand || band > downBand))
					color = blend(color, 0, 100, contourWeight);
				colors[center] = color;
				left = center;
			}
		}
	}

	private void setup(Rect2 _bounds, int _width, int _height, TileLoader _tileLoader,boolean useResizer) {

		tileSource = _tileLoader;

		grid.set(_bounds);
		width = _width;
		height = _height;

		if (useResizer) {
			// The resizer's width, height and bounds override the requested ones.
			TileResizer tileResizer = new TileResizer(_bounds, _width, _height);
			tileResizer.prepare();
			tileResizer.resize();
			width = tileResizer.width;
			height = tileResizer.height;
			grid.set(tileResizer.bounds);
		}

		updateScales();
	}

	private void updateScales() {
		pixelScaleX = width / grid.lonSpan();
		pixelScaleY = height / grid.latSpan();
	}

	// -----------------------------
	// Higher quality
	
	private void renderHighQuality(float worldPixelsScale, int whichColorScheme) {
		highDetail=true;
		final int worldScaleFactor = 5;

		// Computed scaled worldPixelScale
		final int scale=(int)Math.round(Math.sqrt((worldPixelsScale + worldScaleFactor)*6) * 0.8f)-worldScaleFactor;
		int detail=scale>5?5:(scale<0?0:scale);

		Raster raster = mergeTiles();

		short[] rawPixels = raster.toShortArray();

		// Each table is indexed by detail. Higher detail shrinks the raster more, smooths more,
		// narrows contour intervals and weights contours more heavily.
		final double[] zFactors = new double[] { 0.4, 0.8, 1.0, 1.4, 2.6, 2.4 };
		final int[] altitudes = new int[] { 90, 90, 90, 90, 80, 65 };
		final int[] contourIntervals=new int[] { 150, 110, 90, 70, 50, 50 };
		final int[] contourWeights = new int[] { 10, 10, 15, 20, 25, 30 };
		final int scaleResample = (new int[] { 1, 2, 2, 3, 4, 5 })[detail];
		final int[] numIterations = new int[] { 2, 2, 2, 3, 3, 3 };
		int numIter = numIterations[detail];
		final int[] spread=new int[] { 0, 0, 2, 2, 4, 4 };
		int sp=spread[detail];
		int contourInterval=contourIntervals[detail];
		float zFactor = (float) zFactors[detail];
		int contourWeight = contourWeights[detail];
		int altitude = altitudes[detail];

		// Integer division. For example, width 800 at detail 3 gives 266 columns.
		final int newWidth = width / scaleResample;
		final int newHeight = height / scaleResample;
		TileResampler resampler = new TileResampler(raster.bounds, newWidth,
				newHeight);
		boolean doInterpolate = true;

		resampler.resample(rawPixels, raster.bounds, raster.width, raster.height, doInterpolate);
		rawPixels = resampler.pixels;

		final int filterWidth = 5, filterHeight = 3, rounding = 2 ;
		BoxFilter smoothingFilter = new BoxFilter((short)0);
		for (int j = 0; j < numIter; j++) {
			rawPixels = smoothingFilter.smooth(rawPixels, newWidth, newHeight,
					filterWidth, filterHeight, rounding);
		}
		
		// Applied only from detail 2 upward, where the spread value is nonzero.
		if (sp>0)
			smoothingFilter.spread(rawPixels,newWidth,newHeight,sp);
		
		// rawPixels is downsized => resample for scale
		final short[] resampledPixels = resampleToGrid(rawPixels, newWidth, newHeight);

        ColorPalette peakPalette = new ColorPalette(whichColorScheme);

        if (useHillshade) {
            // One light direction is used, and the altitude table value is passed as both azimuth
            // and altitude. At 90 the renderer uses its flat shading, so details 0 to 3 are
            // flat-shaded.
            pixels = new HillshadeRenderer(resampledPixels,width,height,peakPalette)
    		    .setZFactor(zFactor, 20)
    		    .setLight(altitude, altitude, 1)
    		    .render();
        } else {
        	pixels=toColors(resampledPixels,peakPalette);
        }
		
		if (contourInterval>0)
			drawContours(resampledPixels,pixels,1,contourInterval,contourWeight,peakPalette);

		// Done after resampleToGrid, which still needs the scales of the requested grid.
		grid.set(raster.bounds);
		updateScales();
	}
	
	
	
	// -------------------------------
	// Lower quality


	private void renderLowQuality(float worldPixelScale, int whichColorScheme) {
	
		// Built only to read rowsPerDegree.
		Raster raster=new Raster(grid,width,height);
		
		// For example, rowsPerDegree 100 gives sqrt 10, then 10/4 = 2 in integer division, so
		// detail is 3 and highDetail is false. Denser rasters give lower detail values.
		int detail = (int) Math.round(Math.sqrt(raster.rowsPerDegree)) / 4;
		detail = 5 - (detail > 5 ? 5 : detail);
		highDetail=detail<3;
		final double zFactors[]=new double[] { .5,.3,.2,.18,.15,.13 };
		float zFactor=(float)zFactors[detail];
		final int numItersPerFrame[]=new int[] {1,1,1,1,1,1};
		int numIterThisFrame=numItersPerFrame[detail];
		final int angles[]=new int[] {80,80,90,90,90,90};
		int angle=angles[detail];
		short[] rawPixels;
		short[] resizedArray = resampleElevations();
		final int filterWidth = 5, filterHeight = 3, rounding = 2 ; 
		BoxFilter smoothingFilter = new BoxFilter((short)0);
		rawPixels=resizedArray;
		for (int j = 0; j < numIterThisFrame; j++) {
					rawPixels = smoothingFilter.smooth(rawPixels, width, height,
									filterWidth, filterHeight, rounding);
				}
		
		
		ColorPalette peakPalette=new ColorPalette(whichColorScheme);
        
        if (useHillshade) {
        	pixels = new HillshadeRenderer(rawPixels,width,height,peakPalette)
        			.setZFactor(zFactor, 20)
        			.setLight(angle, angle, 1)
        			.render();
        } else {
        	pixels  =toColors(rawPixels,peakPalette);
        }
        
        updateScales();
	}

	private static int[] toColors(short[] rawPixels, ColorPalette colorTable) {
		int[] result = new int[rawPixels.length];
		for (int i = 0; i < rawPixels.length; i++) {
			result[i] = colorTable.colorFor(rawPixels[i]);
		}
		return result;
	}

	public Raster mergeTiles() {

		// tilesFor returns a flat list of i, j pairs. result starts null, so the method relies on
		// at least one pair being returned.
		ArrayList neighborhood = tileSource.tilesFor(grid);
		Raster neighbor,result=null;
		for (int k=0;k<neighborhood.size();k+=2) {
			final int i=(Integer)neighborhood.get(k);
			final int j=(Integer)neighborhood.get(k+1);
			neighbor = tileSource.loadTile(i,j,features);
			// Tiles without data are filled instead of skipped, so the merged raster has no gaps.
			if (neighbor.pixels==null) // tile has no pixels loaded
				neighbor.fill((byte)255);
			result = result==null?neighbor:result.merge( neighbor);
		}
		
		result.cropTo(grid);
		return result;
	}
	
	

	
	short[] resampleElevations() {
		TileResampler resampler=new TileResampler(grid, width, height);
		ArrayList neighborhood = tileSource.tilesFor(grid);
		Raster neighbor;
		for (int k=0;k<neighborhood.size();k+=2) {
			final int i=(Integer)neighborhood.get(k);
			final int j=(Integer)neighborhood.get(k+1);
			neighbor = tileSource.loadTile(i,j,features);
			// Tiles without data are skipped, which leaves the resampler's zero-filled pixels
			// there. No interpolation is done on this path.
			if (neighbor.pixels!=null)
				resampler.resample(neighbor.toShortArray(),neighbor.bounds,neighbor.width,neighbor.height,false);
		}

		return resampler.pixels;
	}
	
	
	public boolean isHighDetail() {
		return highDetail;
	}
	
	public void render(int whichColorScheme) {
		// Averages vertical and horizontal pixels per 1/200 degree. For example, height 600 over
		// 1° gives 3 and width 800 over 2° gives 2, averaging 2.5, which is above 2 and takes the
		// high-quality path.
		float pixelsPerCell = (height / (grid.latSpan() * 200) + width / (grid.lonSpan() * 200)) /2;
		
		if (pixelsPerCell>2)
			renderHighQuality(pixelsPerCell,whichColorScheme);
		else
			renderLowQuality(pixelsPerCell,whichColorScheme);
	}

	// used by renderHighQuality
	short[] resampleToGrid(short srcPixels[], int srcWidth, int srcHeight) {
		
	    short[] resamplePixels = new short[width * height];

	    final float srcXscale = srcWidth /grid.lonSpan();
	    final float srcYscale = srcHeight/grid.latSpan();
	    final BilinearSampler bs=new BilinearSampler(srcWidth,srcHeight,srcPixels);

	    int rowStart = 0;
	    
	    for (int y = 0; y < height; y++) {
	            // Combined with the next two lines, this reduces to srcY = srcHeight·(y−1)/height.
	            // For example, height 600, srcHeight 200 and y 301 give srcY 100. Row 0 comes out
	            // negative and is clamped to 0.
	            float gridLat = grid.minLat + ((height - (y - 1f)) / pixelScaleY);
	            float srcY = (gridLat - grid.minLat) * srcYscale;
	            srcY=srcHeight-srcY;
	            
	            if (srcY < 0)
	            	srcY=0;
	            else if (srcY>=srcHeight)
	            	srcY=srcHeight-0.001f;
	            	
	            
	            // The truncated srcY and srcX pick the lower-left source sample. That sample is
	            // the fallback value and also decides whether to interpolate.
	            rowStart=srcWidth*(int)srcY;
	            
	            int destIdx = y * width;
	            for (int x = 0; x < width; x++) {
	                    float gridLon = grid.minLon + (x / pixelScaleX);
	                    float srcX = (gridLon - grid.minLon) * srcXscale;

	            		if (srcX<0)
	            			srcX=0;
	            		else if (srcX>=srcWidth)
	            			srcX=srcWidth-0.001f;
	            		int idx=(int)srcX + rowStart;
	            		
	                    // Source samples at or below zero are copied unblended. Only positive ones
	                    // are replaced by the bilinear value. Because x advances in small steps
	                    // and y stays fixed per row, the sampler's locators switch to their
	                    // hunting search.
	                    resamplePixels[destIdx+x] = srcPixels[idx];
	                    // bilinear interpolation for positive elevations
	                    if (srcPixels[idx]>0)
	                    	resamplePixels[destIdx+x] = (short)bs.sample(srcX,srcY);
	                   
	            }
	    }
	    return resamplePixels;
	}


	
}
