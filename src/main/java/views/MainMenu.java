/*
 * Slide-up menu inflated from a layout whose five buttons start or stop recording or replay, quit,
 * and open the tracks or options screens. Each handler hides the menu; stopping a recording, or
 * quitting during one, first asks for confirmation in an alert dialog. updateButtons chooses the
 * visible buttons from the recording and replay state, and toggleAnimated runs it before sliding
 * the menu in, or slides and fades the menu out and then sets it GONE.
 */
package views;

import activities.OptionsActivity;
import activities.TracksActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

public class MainMenu extends RelativeLayout {

    public MainMenu(Context context, AttributeSet attribs) {
        super(context, attribs);
        bindButtons();
    }

    /**
     * Static bridge that the quit dialog's positive button uses to run exitApp on the given menu.
     */
    static void dismissMenu(MainMenu menu) {
        menu.exitApp();
    }

    /**
     * Exits at once when not recording; otherwise exits only after the user confirms stopping, and
     * the negative button just closes the dialog.
     */
    private void confirmExit() {
        if (!FlyMeApplication.isRecording()) {
            exitApp();
        } else {
            Activity activity = Helper.findActivity(this);
            new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.stop_recording)
                .setMessage(R.string.sure_stop_recording)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissMenu(MainMenu.this);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        }
    }

    /**
     * Hides the menu, shuts the application down with the hosting activity, then finishes that
     * activity.
     */
    private void exitApp() {
        hide();
        Activity activity = Helper.findActivity(this);
        FlyMeApplication.getInstance().shutdown(activity);
        activity.finish();
    }

    private void bindButtons() {
        inflate(getContext(), R.layout.view_mainmenu, this);
        // Lets the anonymous listeners call the private handlers on this menu.
        final MainMenu self = this;

        Button startBtn = (Button) findViewById(R.id.mmstart);
        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onStartClick(v);
            }
        });
        Button stopBtn = (Button) findViewById(R.id.mmstop);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onStopClick(v);
            }
        });
        Button quitBtn = (Button) findViewById(R.id.mmquit);
        quitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onQuitClick(v);
            }
        });
        Button tracksBtn = (Button) findViewById(R.id.mmtracks);
        tracksBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onTracksClick(v);
            }
        });
        Button settingsBtn = (Button) findViewById(R.id.mmsettings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.onSettingsClick(v);
            }
        });
    }

    /**
     * Requests a start only when no recording is running; the menu hides either way.
     */
    private void onStartClick(View v) {
        if (!FlyMeApplication.isRecording()) {
            FlyMeApplication.flightRecorder.requestStart();
        }
        hide();
    }

    private void onStopClick(View v) {
        hide();
        // Replay is checked first and stopped without asking; a recording is reset only after
        // confirmation.
        if (FlyMeApplication.isReplaying()) {
            FlyMeApplication.getInstance().stopReplay();
        } else if (FlyMeApplication.isRecording()) {
            Activity activity = Helper.findActivity(this);
            new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.stop_recording)
                .setMessage(R.string.sure_stop_recording)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FlyMeApplication.getInstance().resetFlight();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
        }
    }

    /**
     * confirmExit either exits or shows a dialog; the menu hides right away in both cases.
     */
    private void onQuitClick(View v) {
        confirmExit();
        hide();
    }

    private void onTracksClick(View v) {
        Activity activity = Helper.findActivity(this);
        activity.startActivity(new Intent(activity, TracksActivity.class));
        hide();
    }

    private void onSettingsClick(View v) {
        Activity activity = Helper.findActivity(this);
        activity.startActivity(new Intent(activity, OptionsActivity.class));
        hide();
    }

    public void updateButtons() {
        // Start is offered only when recordingLevel is 10 and nothing is recording; during
        // recording or replay, Stop takes the place of Tracks.
        boolean showStart = Settings2.recordingLevel == 10 && !FlyMeApplication.isRecording();
        findViewById(R.id.mmstart).setVisibility(showStart ? View.VISIBLE : View.GONE);
        if (FlyMeApplication.isReplaying() || FlyMeApplication.isRecording()) {
            ((Button) findViewById(R.id.mmtracks)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.mmstop)).setVisibility(View.VISIBLE);
        } else {
            ((Button) findViewById(R.id.mmstop)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.mmtracks)).setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void toggleAnimated() {
        if (getVisibility() == View.VISIBLE) {
            // Hiding slides the menu down by its own height while fading it, then sets it GONE
            // when the animation ends.
            animate().translationY(getHeight()).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    MainMenu.this.setVisibility(View.GONE);
                }
            });
        } else {
            // Showing refreshes the buttons first, then fades in from transparent while sliding
            // back to rest; the end listener pins full opacity and visibility.
            updateButtons();
            setVisibility(View.VISIBLE);
            setAlpha(0.0f);
            animate().translationY(0).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    MainMenu.this.setVisibility(View.VISIBLE);
                    MainMenu.this.setAlpha(1.0f);
                }
            });
        }
    }

}
