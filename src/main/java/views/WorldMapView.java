/*
 * Shows a world bitmap that can be pinched and panned, with a translucent red overlay marking map
 * tiles, and lets a tap add or remove a 3 × 3 block of tiles around the tapped spot. visibleTiles
 * holds tile key strings, seeded from the cache's .gel file names, and redrawOverlay repaints the
 * overlay from it. offsetX and offsetY name the bitmap pixel shown at the view centre; clampOffset
 * turns them and zoom into destRect, which both drawing and the screen-to-tile conversion use. New
 * tiles are fetched through mapDataCache.prefetch on a background thread.
 */
package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import gestures.TouchGesture;

import java.util.ArrayList;
import java.util.HashSet;

public class WorldMapView extends View {

    int viewWidth,viewHeight;
    private TouchGesture gesture =null;
    /**
     * Initial scale from bitmap pixels to screen pixels.
     */
    private float zoom=2f;
    RectF destRect=new RectF();
    Bitmap mapBitmap,overlayBitmap;
    /**
     * Tapped positions are rounded to multiples of this many degrees.
     */
    private static int tileSize=3;
    public HashSet visibleTiles=new HashSet();
    /**
     * The bitmap spans latitudes from northLimit down to minus southLimit, and longitudes from
     * −180 to 180.
     */
    private int northLimit=70,southLimit=70;
    Rect bitmapBounds;
    int offsetX,offsetY;
    public int touchDownX,touchDownY; // position of the screen where touch down occured

    public WorldMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Toggles a block of tiles around the tapped tile: if the tapped tile is not yet visible, all
     * nine are added and queued for download, otherwise all nine are removed. The download list is
     * flattened into alternating first and second tile coordinates.
     */
    private void loadTilesAt(float x0, float y0) {
        int scaleX=bitmapBounds.width()/viewWidth; int scaleY=bitmapBounds.height()/viewHeight;
        int position[]=toTileCoords(x0, y0);
        int lat=position[0],lon=position[1];
        int x=lat-1,x1=lat+1,y=lon-1,y1=lon+1;
        String clicked=FlyMeApplication.mapDataCache.tileKey(lat,lon);
        boolean toDownload= !visibleTiles.contains(clicked);
        ArrayList tilesToDownload=new ArrayList();
        for(int ix=x;ix<=x1;ix++)
            for(int iy=y;iy<=y1;iy++) {
                String id=FlyMeApplication.mapDataCache.tileKey(ix,iy);
                if (toDownload) {
                    visibleTiles.add(id);
                    tilesToDownload.add(ix); tilesToDownload.add(iy);
                }
                else visibleTiles.remove(id);
            }
        // loadmore tiles for this area
        if (tilesToDownload.size()>0)
            new Thread(()->downloadTiles(tilesToDownload)).start();

        redrawOverlay();
        invalidate();
    }

    /**
     * Converts a tile position (latitude, longitude) to a rectangle in bitmap pixels, one degree
     * wide and tall. Example: a 3600 × 1400 bitmap gives 10 px per degree both ways, so latitude
     * 10, longitude 0 maps to left 1800, top 600, right 1810, bottom 610.
     */
    private int[] toScreenRect (int[] position) {
        int dim[]=new int[4];
        float lat=position[0];
        lat=(lat<0?southLimit:northLimit)-lat;
        float lon=position[1]+180;
        float scaleX=bitmapBounds.width()/360f;
        float scaleY=bitmapBounds.height()/(float)(northLimit+southLimit);
        dim[0]=(int) (lon*scaleX); dim[1]=(int) (lat*scaleY); dim[2]=(int) (lon*scaleX+scaleX); dim[3]=(int) (lat*scaleY+scaleY);
        return dim;
    }

    private void init() {
        gesture =null;
        mapBitmap= BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(),R.drawable.world2022);
        loadTileNames();
        // The view starts centred on the middle of the bitmap.
        offsetX=mapBitmap.getWidth()/2;
        offsetY=mapBitmap.getHeight()/2;
        redrawOverlay();
        clampOffset();
    }

    private static void downloadTiles(ArrayList tileslist) {
        FlyMeApplication.mapDataCache.prefetch(tileslist);
    }

    private void loadTileNames() {
        visibleTiles.clear();
        String[] worldmaptiles=FlyMeApplication.mapDataCache.listGelFiles();
        for (String tile:worldmaptiles) {
            tile=tile.replace(".gel","");
            visibleTiles.add(tile);
        }
    }

    /**
     * Keeps the centre offset within limits and rebuilds destRect. The limits reduce to
     * viewWidth/(2·zoom) and w0 − viewWidth/(2·zoom); when the scaled map is wider than the view,
     * this keeps its edges at or beyond the view edges. Example: view 1000, bitmap 2000 and zoom 2
     * give 250 to 1750, and offset 250 puts destRect.left at 0.
     */
    private void clampOffset() {
        int w0=mapBitmap.getWidth(),h0=mapBitmap.getHeight();
        float wScaled=w0*zoom,hScaled=h0*zoom;
        int minX=(int)((viewWidth+w0*zoom-wScaled)/(2*zoom)), maxX=-(int)((viewWidth-wScaled-w0*zoom)/(2*zoom));
        int minY=(int)((viewHeight+h0*zoom-hScaled)/(2*zoom)), maxY=-(int)((viewHeight-hScaled-h0*zoom)/(2*zoom));
        if (wScaled>viewWidth) {
            if(offsetX<minX)offsetX=minX; else if(offsetX>maxX)offsetX=maxX;
        } else {
            // When the map is narrower than the view the two limits swap order, and the offset is
            // clamped between them.
            if (offsetX<maxX)offsetX=maxX; if(offsetX>minX)offsetX=minX;
        }
        if (hScaled>viewHeight) {
            if(offsetY<minY)offsetY=minY; else if(offsetY>maxY)offsetY=maxY;
        } else {
            if (offsetY<maxY)offsetY=maxY; if(offsetY>minY)offsetY=minY;
        }
        // The map's left edge lands at viewWidth/2 − zoom·offsetX, which puts bitmap pixel offsetX
        // at the view centre.
        float x0=viewWidth/2-wScaled/2-zoom*(offsetX-w0/2),y0=viewHeight/2-hScaled/2-zoom*(offsetY-h0/2);
        destRect.set(x0,y0,x0+wScaled,y0+hScaled);
    }

    private void redrawOverlay() {
        int w0=mapBitmap.getWidth(),h0=mapBitmap.getHeight();
        // A fresh overlay the size of the map is created on each call, so it lines up pixel for
        // pixel with mapBitmap under the same bitmapBounds and destRect.
        overlayBitmap=Bitmap.createBitmap(w0,h0,Bitmap.Config.ARGB_8888);
        bitmapBounds = new Rect(0,0,w0,h0);
        Canvas canvas=new Canvas(overlayBitmap);
        Paint mPaint=new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(90,255,0,0));
        for (Object mapTile : visibleTiles) {
            String tileID = (String) mapTile;
            int[] rect=toScreenRect(FlyMeApplication.mapDataCache.parseTileKey(tileID));
            canvas.drawRect(rect[0], rect[1], rect[2], rect[3], mPaint);
        }
    }

    /**
     * Inverse of the drawn mapping: converts a screen point through destRect to latitude and
     * longitude, then rounds each to the nearest multiple of tileSize. Example: a point at the
     * horizontal centre of destRect gives longitude 0; one 40 degrees below the top with
     * northLimit 70 gives latitude 30, which rounds to 30.
     */
    private int[] toTileCoords(float x,float y) {
        float scaleX=destRect.width()/360; float scaleY=destRect.height()/(float) (northLimit+southLimit);
        y-=destRect.top;
        float lon=(x-destRect.left)/scaleX-180;
        float lat=y/scaleY;
        if (lat+northLimit>90) lat=-(lat-northLimit);
        else lat=1+(northLimit-lat);
        return new int[] {tileSize*Math.round(lat/tileSize),tileSize*Math.round(lon/tileSize)};
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a gesture is active, each event it accepts updates zoom or pans; pan deltas are
        // divided by zoom to turn screen pixels into bitmap pixels.
        if (gesture !=null) {
            if (gesture.handle(ev)) {
                if (gesture.state == TouchGesture.ZOOM) {
                    // The gesture's scale is absolute, seeded from startScale at touch down.
                    zoom=gesture.scale;
                } else if (gesture.state == TouchGesture.PAN) {
                    offsetX-=gesture.delta[0]/zoom;
                    offsetY-=gesture.delta[1]/zoom;
                }
                clampOffset();
                invalidate();
                return true;
            } else { // process no more events
                // Once the gesture stops accepting events, a tap toggles tiles at this position
                // and the gesture is dropped; the event then falls through to the switch below.
                if (gesture.state == TouchGesture.TAP) {
                    loadTilesAt(ev.getX(),ev.getY());
                }
                gesture =null;
            }
        }
        switch (ev.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                FlyMeApplication.broadcastEvent(4);
                touchDownX = (int) ev.getX(); touchDownY = (int) ev.getY();
                (gesture =new TouchGesture()).startScale=zoom;
                return gesture.handle(ev);
            case MotionEvent.ACTION_UP:
                clampOffset();
                invalidate();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawBitmap(mapBitmap,bitmapBounds,destRect,null);
        canvas.drawBitmap(overlayBitmap,bitmapBounds,destRect,null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize( heightMeasureSpec ); int w = MeasureSpec.getSize( widthMeasureSpec  );
        // Zero sizes are ignored so earlier dimensions are kept; the offset is only clamped once
        // both dimensions are known.
        if (h!=0) viewHeight = h;
        if (w!=0) viewWidth  = w;
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if (viewWidth!=0 && viewHeight!=0) {
            clampOffset();
        }
    }

}
