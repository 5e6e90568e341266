/*
 * Tests the screen that mails a recorded track through the server. setUp starts the app, writes a
 * two-fix track and opens the mailer for it; send fills in an address and a comment, then presses
 * send. The tests read what the server's mail-igc folder received: the track or its zip, plus a
 * fields file. They also check that an empty address uploads nothing and keeps the screen open.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rentatec.AppTestSupport;
import com.rentatec.FlyMeApplication;
import com.rentatec.flyme.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class IgcMailerActivityTest {
    @Rule public AppTestSupport.Server server = new AppTestSupport.Server();
    /**
     * Built again by setUp before each test, always for flight.igc.
     */
    IgcMailerActivity mailer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.writeIgc("flight.igc", new float[][]{{46.1f, 14.2f, 900}, {46.2f, 14.3f, 950}});
        Intent intent = new Intent().putExtra("igcname", "flight.igc");
        mailer = Robolectric.buildActivity(IgcMailerActivity.class, intent).setup().get();
    }

    private void send(String address) {
        ((EditText) mailer.findViewById(R.id.email_to)).setText(address);
        ((EditText) mailer.findViewById(R.id.igc_comment)).setText("nice day");
        mailer.onClickSend(null);
    }

    @Test
    public void mailsTheTrackToTheAddressAndShowsTheAnswer() throws Exception {
        send("pilot@example.org");
        // The send finishes after onClickSend returns, so the test waits for the success dialog
        // before looking at the server.
        AppTestSupport.waitFor(() -> AppTestSupport.dialogMessages().contains(mailer.getString(R.string.mail_sent_ok)));

        // The upload is read as one folder holding the track and fields.txt, so exactly one entry
        // means exactly one mail.
        File[] received = server.received("mail-igc").listFiles();
        assertEquals(1, received.length);
        assertTrue(new File(received[0], "flight.igc").isFile());
        String fields = new String(Files.readAllBytes(new File(received[0], "fields.txt").toPath()), "UTF-8");
        assertTrue(fields, fields.contains("mailto=pilot@example.org") && fields.contains("nice day"));
    }

    @Test
    public void aZippedTrackIsSentAsZipAndTheTrackItselfIsKept() throws Exception {
        ((CheckBox) mailer.findViewById(R.id.igc_zipit)).setChecked(true);
        send("pilot@example.org");
        AppTestSupport.waitFor(() -> AppTestSupport.dialogMessages().contains(mailer.getString(R.string.mail_sent_ok)));

        File[] received = server.received("mail-igc").listFiles();
        // With zipping on, the server receives flight.igc.zip. The original track stays in the
        // track folder, and the temporary zip is gone after the send.
        assertTrue(new File(received[0], "flight.igc.zip").isFile());
        assertTrue(new File(FlyMeApplication.getInstance().getIgcDirectory(), "flight.igc").isFile());
        assertFalse(new File(FlyMeApplication.getStorage().getTempDir(), "flight.igc.zip").exists());
    }

    @Test
    public void anEmptyAddressSendsNothing() throws Exception {
        send("");
        // A missing send gives nothing to wait for, so a fixed 300 ms pause lets any stray upload
        // show up before the checks.
        Thread.sleep(300);
        assertFalse(server.received("mail-igc").exists());
        assertFalse(mailer.isFinishing());
    }
}
