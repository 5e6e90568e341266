/*
 * Info field showing the tracker's score distance next to one of three icons, chosen by the
 * tracker's type. layout reserves room for the icon on the left by shrinking the width during the
 * parent layout, then shifting the text baseline right.
 */
package app.gauge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import views.LivePanel;

public class ScorePanel extends InfoField {
	/**
	 * The icons are decoded once in the constructor. Their size is taken from the first icon and
	 * used for all three.
	 */
	Bitmap[] icons = new Bitmap[3];
	private int iconWidth, iconHeight;
	int iconIndex = 0;

    public ScorePanel(LivePanel panel, String name) {
        super(panel, name, FlyMeApplication.resourceText(R.string.olc_score), Format.getDistanceUnit());
        sampleText = "444";
        centered = false;
        icons[0] = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.stype1_big);
        icons[1] = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.stype2_big);
        icons[2] = BitmapFactory.decodeResource(FlyMeApplication.getInstance().getResources(), R.drawable.stype3_big);
		iconHeight = icons[0].getHeight();
		iconWidth = icons[0].getWidth();
	}

	@Override
	protected void layout() {
		// The layout shrinks, lays out and restores the width. With a 100 px icon, 130 px is
		// reserved: the parent lays out in width minus 130, then width is restored and baselineX
		// moves 130 px right.
		int wide = (int) (iconWidth * 1.3);
		int w = this.width;
		width -= wide;
		super.layout();
		width = w;
		baselineX += wide;
	}

	@Override
	protected void drawValue(Canvas canvas, String value) {
		int index = FlyMeApplication.flightController.tracker.type;
		
		// textPaint is shared across fields, so its color, size and alignment are set again on
		// every draw.
		textPaint.setColor(Settings2.colorBackground);
		textPaint.setTextSize(valueTextSize);
		textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
		// Types 1 to 3 map to icons 0 to 2. Any other type shows the first icon and the literal
		// "0.0" instead of a distance.
		if (index >= 1 && index <=3) {
            canvas.drawBitmap(icons[index - 1], left + sidePad, baselineY - iconHeight, textPaint);
			canvas.drawText(Format.formatDistanceRounded(FlyMeApplication.flightController.tracker.distance), baselineX, baselineY, textPaint);
		}
		else {
            canvas.drawBitmap(icons[0], left + sidePad, baselineY - iconHeight, textPaint);
			canvas.drawText("0.0", baselineX, baselineY, textPaint);
		}
	}		

}
