package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Settings2;
import com.rentatec.flyme.R;

import app.map.MapTrackView;
import views.LivePanel;
import views.MainMenu;

/**
 * The start screen: the live instrument panel (LivePanel), the Google map that LivePanel lays over
 * the thermal-assistant box, and the main menu. It starts the application once per process, then
 * redraws on the "local-action" events the app broadcasts.
 */
public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {
    private static MainActivity instance;

    public LivePanel layout;
    public MainMenu menu;
    public MapTrackView mapTrackView;
    public SupportMapFragment mapFragment;
    private BroadcastReceiver receiver;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        FlyMeApplication app = FlyMeApplication.getInstance();
        // initApp recreates every singleton (and drops a replay), so it runs once per process only;
        // it sets the application's startTime
        if (app.startTime == 0L) {
            app.initApp(this);
        }

        setContentView(R.layout.activity_main);
        layout = findViewById(R.id.livepanel);
        menu = findViewById(R.id.mainmenu);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.livemap);
        if (mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(View.GONE);
        }
        // the map is only used with Play services (Helper.checkPlayServices)
        if (Settings2.playServicesAvailable) {
            mapFragment.getMapAsync(this);
        }

        receiver = new EventReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("local-action"));

        FlyMeApplication.initMainActivity(this);
        app.restartSensors(this, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // back from the settings or another screen: apply what may have changed
        FlyMeApplication.initMainActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        FlyMeApplication.getInstance().handleIntentData(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapTrackView = new MapTrackView(map, 0, this);
        mapTrackView.redrawAll();
        layout.refreshVisibility();
    }

    // The activity's part of applying the settings: panel, map type and menu buttons.
    public void applySettings() {
        layout.refreshVisibility();
        if (mapTrackView != null) {
            mapTrackView.updateMapType();
        }
        menu.updateButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FlyMeApplication.getInstance().requestPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.toggleAnimated();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Back pages to the next layout; the app is left with the menu's quit button.
    @Override
    public void onBackPressed() {
        layout.advanceLayout();
    }

    private void onEvent(Intent intent) {
        switch (intent.getIntExtra("event", 0)) {
            case 1: // new fix
                if (mapTrackView != null) {
                    mapTrackView.onLocationUpdate(FlyMeApplication.currentFix.lat, FlyMeApplication.currentFix.lon,
                            FlyMeApplication.flightRecorder.getHeading());
                }
                // a thermal started: pop up the thermal assistant over the map
                if (Settings2.thermalPopupRequested && !layout.isVisibleState()) {
                    layout.applyVisibility(true, true);
                }
                layout.invalidate();
                break;
            case 2: // new altitude
                layout.invalidate();
                break;
            case 3: // redraw
                layout.onPanelAction();
                layout.invalidate();
                break;
            case 4: // touch on the panel or the map
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.hide();
                }
                break;
            case 5: // replay stopped
            case 6: // replay started
                if (mapTrackView != null) {
                    mapTrackView.resetState();
                    mapTrackView.redrawAll();
                }
                menu.updateButtons();
                layout.invalidate();
                break;
            case 7: // tracks, waypoints, task, thermals, airspace or target changed
            case 14: // download done
            case 16: // turnpoint or goal reached
                if (mapTrackView != null) {
                    mapTrackView.redrawAll();
                }
                layout.invalidate();
                break;
            case 8: // IGC log opened or closed
                menu.updateButtons();
                layout.invalidate();
                break;
            case 10: // message (the screen in front shows it)
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    break;
                }
                String message = intent.getStringExtra("message");
                if (intent.getBooleanExtra("dialog", false)) {
                    Helper.showAlertDialog(this, null, message, false);
                } else {
                    Helper.showToast(this, message);
                }
                break;
            case 11: // click on the map: back to the thermal assistant
                layout.applyVisibility(true, false);
                break;
            case 13: // long press
                menu.toggleAnimated();
                break;
            case 17: // thermal ended: back to the map if the thermal assistant only popped up
                layout.hideIfIdle();
                break;
            case 18: // a live-tracking pilot was picked
                Helper.showToast(this, intent.getStringExtra("name"));
                break;
            default:
                break;
        }
    }

    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onEvent(intent);
        }
    }
}
