/*
 * Resolves a colour state list and a drawable from the app's resources through
 * ColorStateListResolver. It runs under a plain Application, so the app's own startup does not
 * run.
 */
package colorcache;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.rentatec.flyme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorStateListResolverTest {

    @Test
    public void resolvesColorStateListAndDrawableFromAppResources() {
        Application app = RuntimeEnvironment.getApplication();
        ColorStateList colors = ColorStateListResolver.getColorStateList(app, R.color.pressable_text);
        // The pressed state maps to opaque red, and any other state falls back to the default
        // opaque blue.
        assertEquals(0xFFFF0000, colors.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xFF0000FF, colors.getDefaultColor());

        // A non-null drawable 8 px wide shows that the plain_box resource itself was loaded.
        Drawable box = ColorStateListResolver.getDrawable(app, R.drawable.plain_box);
        assertNotNull(box);
        assertEquals(8, box.getIntrinsicWidth());
    }
}
