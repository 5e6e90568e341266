/*
 * Paints source rasters onto one fixed destination grid covering rect. Each resample call fills
 * only the destination cells whose lat/lon falls inside that source's rectangle, so repeated calls
 * mosaic tiles into pixels. Later calls overwrite overlaps, and cells no call covers stay 0.
 */
package terrain.relief;

import geo.Rect2;

public class TileResampler {

	Rect2 rect;
	int width, height;
	public short[] pixels;

	/**
	 * Destination pixels per degree, fixed at construction.
	 */
	float scaleX, scaleY;

	public TileResampler(Rect2 _rect,int _width,int _height) {
		rect=_rect;
		width=_width;
		height=_height;
		pixels=new short[height*width];


		scaleX=columnScale(rect, width);
		scaleY=rowScale(rect,height);
	}


	private float columnScale(Rect2 destRect,float width) {
		return width/destRect.lonSpan();
	}

	private float rowScale(Rect2 destRect,float height) {
		return height/destRect.latSpan();
	}

	public void resample(short[] srcPixels,Rect2 srcRect,int srcWidth,int srcHeight,boolean doInterpolate) {


		BilinearSampler bs=null;
		// Interpolation needs at least 2×2 samples because the sampler's locators reject sizes
		// below 2.
		boolean canInterpolate=srcWidth>=2&&srcHeight>=2&&doInterpolate;
		if (canInterpolate)
			bs=new BilinearSampler(srcWidth,srcHeight,srcPixels);

		short[] destPixels=pixels;

		float srcXscale=columnScale(srcRect,srcWidth);
		float srcYscale=rowScale(srcRect,srcHeight);

		int destIdx=0;
		for (int destY=0;destY<height;destY++) {
			// Row 0 maps to maxLat, so rows run north to south. Rows outside the source's latitude
			// range keep their values.
			float destLat=rect.minLat+(height-destY)/scaleY;
			if (destLat<srcRect.minLat||destLat>srcRect.maxLat)
				{destIdx+=width;continue;}
			// Flipped the same way, so source row 0 is the source's northern edge.
			float srcY=srcHeight-(destLat-srcRect.minLat)*srcYscale;
			if (srcY<0)
				srcY=0;
			else if (srcY>=srcHeight)
				srcY=srcHeight-0.001f;
			int rowStart=srcWidth*(int)srcY;

			for (int destX=0;destX<width;destX++) {

				float destLon=rect.minLon+destX/scaleX;

				if (destLon<srcRect.minLon||destLon>srcRect.maxLon) 
					continue;

				float srcX=(destLon-srcRect.minLon)*srcXscale;
				if (srcX<0)
					srcX=0;
				else if (srcX>=srcWidth)
					srcX=srcWidth-0.001f;
				int col=(int)srcX;

				short v=srcPixels[col+rowStart];
				// Only positive samples are interpolated. Others are copied as they are.
				if (v>0)
					if (bs!=null) {
						v=(short)bs.sample(srcX,srcY);
					}
				destPixels[destIdx+destX]=v;

			}
			destIdx+=width;
		}
	}
}
