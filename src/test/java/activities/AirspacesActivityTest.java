/*
 * Tests the airspace file screen: which OpenAir files in its list get loaded, how checked files
 * are deleted, and that a picked file is imported unchanged. Helpers write small rectangular
 * OpenAir files into the airspaces folder, tick exactly one row of the check-box list, and read
 * the names the airspace manager holds. The first test leaves the screen, polls until the load
 * shows, then comes back to delete.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.rentatec.FlightRun;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import airspace.Airspace;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the airspace grid is drawn into a bitmap and read back
public class AirspacesActivityTest {

    /**
     * Writes one restricted area (AC R), from the ground to 3000 m MSL, as a four-point box. The
     * box runs from latitude lat1 to lat2 and from 13:58 to 14:02 east. lat1 and lat2 must be in
     * the deg:min:sec form the DP lines use.
     */
    static File writeOpenAir(String file, String name, String lat1, String lat2) throws IOException {
        File f = new File(FlyMeApplication.getStorage().getExternalSubdir("airspaces"), file);
        try (FileWriter w = new FileWriter(f)) {
            w.write("AC R\nAN " + name + "\nAL GND\nAH 3000m MSL\n"
                    + "DP " + lat1 + " N 013:58:00 E\nDP " + lat1 + " N 014:02:00 E\n"
                    + "DP " + lat2 + " N 014:02:00 E\nDP " + lat2 + " N 013:58:00 E\n");
        }
        return f;
    }

    /**
     * Checks only the row whose label equals name, unchecks all the others, and returns every
     * label in list order. An empty name unchecks every row, so the call also serves as a plain
     * read of the list. Each child must be a CheckBox, or the cast fails.
     */
    static List<String> checkOnly(LinearLayout list, String name) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox cb = (CheckBox) list.getChildAt(i);
            shown.add(cb.getText().toString());
            cb.setChecked(cb.getText().toString().equals(name));
        }
        return shown;
    }

    static List<String> loadedNames() {
        List<String> names = new ArrayList<>();
        for (Object a : FlyMeApplication.airspaceManager.getAirspaces())
            names.add(((Airspace) a).name);
        return names;
    }

    @Test
    public void selectingOneFileLoadsOnlyItsAirspacesAndDeleteRemovesCheckedFile() throws Exception {
        new FlightRun().fix(0, 0, 0); // the pilot at 46N 14E
        // ALPHA spans 46:01 to 46:03 N and BRAVO 45:57 to 45:59 N, so both lie within a few
        // minutes of the pilot's position.
        writeOpenAir("alpha.txt", "ALPHA", "46:01:00", "46:03:00");
        File bravo = writeOpenAir("bravo.txt", "BRAVO", "45:57:00", "45:59:00");

        ActivityController<AirspacesActivity> c = Robolectric.buildActivity(AirspacesActivity.class).setup();
        LinearLayout list = c.get().findViewById(R.id.airspaces_container);
        List<String> shown = checkOnly(list, "alpha.txt");
        assertTrue(shown.contains("alpha.txt") && shown.contains("bravo.txt"));
        c.pause().stop();

        // Polls up to 200 times, 50 ms apart (about 10 s), and runs the main looper on each pass
        // until ALPHA is among the loaded airspaces.
        for (int i = 0; i < 200 && !loadedNames().contains("ALPHA"); i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The list holds ALPHA alone: bravo.txt was listed but left unchecked, so its area must
        // not be loaded.
        assertEquals(List.of("ALPHA"), loadedNames());

        c.restart().resume();
        checkOnly(list, "bravo.txt");
        // Deleting asks for confirmation first. Pressing the positive button and draining the
        // looper finishes it, and bravo.txt is then gone both from disk and from the list.
        c.get().onClickDeleteChecked(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(bravo.exists());
        assertFalse(checkOnly(list, "").contains("bravo.txt"));
    }

    @Test
    public void aPickedFileIsCopiedByteForByte() throws Exception {
        // an OpenAir file saved in Latin-1, as many are: "AN ÖTZTAL" with the byte 0xD6
        byte[] latin1 = "AC R\nAN \u00d6TZTAL\n".getBytes("ISO-8859-1");
        // The resolver shadow returns exactly these bytes for the uri, so importFile reads them as
        // it would read a picked document.
        Uri picked = Uri.parse("content://files.example/document/oetztal.txt");
        shadowOf(FlyMeApplication.getInstance().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(latin1));
        AirspacesActivity.importFile(FlyMeApplication.getInstance(), picked, "airspaces");
        File copy = new File(FlyMeApplication.getStorage().getExternalSubdir("airspaces"), "oetztal.txt");
        // The copy keeps the uri's last segment, oetztal.txt, as its name. The exact byte match
        // shows the text was not re-encoded: decoding the lone 0xD6 byte as UTF-8 would have
        // replaced it.
        assertTrue(Arrays.equals(latin1, Files.readAllBytes(copy.toPath())));
    }
}
