/*
 * Info field that ignores the value passed in and draws the current vario reading instead,
 * centered. It uses the alert color when descending and the climb color otherwise, so zero counts
 * as climbing.
 */
package app.gauge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.Format;

import views.LivePanel;

public class SignedValuePanel extends InfoField {
	public SignedValuePanel(LivePanel panel, String name, String label, String defaultUnit) {
		super(panel, name, label, defaultUnit);
		// The sample text includes a minus sign and comma so the field is sized for negative
		// readings.
		sampleText = "-4,4";
		gap = Helper.dpToPx(3f);
	}

    @Override
	protected void drawValue(Canvas canvas, String ignored) {
        Paint p = InfoField.textPaint;
        p.setTextSize(valueTextSize);
        p.setTextAlign(Paint.Align.CENTER);
		float verticalSpeed = FlyMeApplication.varioFilter.getVario();
		int color = verticalSpeed < 0 ? Settings2.colorAlert : Settings2.colorClimb;

		drawText(Format.formatVario(verticalSpeed), baselineX, baselineY, color, canvas);
	}		
}
