/*
 * Builds a diagnostics screen of labelled rows at runtime and refreshes it once a second from
 * application-wide flight, GPS, barometer and vario state. onCreate inflates one row per value and
 * keeps each value TextView in a field. onResume fills them at once and starts a Timer whose task
 * posts refreshValues to the UI thread; onPause cancels it. The rows must exist before any
 * refresh, since refreshValues writes to every field.
 */
package activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rentatec.FlightTracker;
import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.VarioFilter;
import com.rentatec.flyme.R;

import geo.GeoPoint;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DetailedStatusActivity extends AppCompatActivity {

    TextView gpsAltitudeView;
    TextView baroAltitudeView;
    TextView gpsAltitudeFilteredView;
    TextView baroAltitudeFilteredView;
    TextView speedView;
    TextView latitudeView;
    TextView longitudeView;
    TextView movingView;
    TextView gpsVarioView;
    TextView baroVarioView;
    TextView baroVarioFilteredView;
    TextView gpsVarioFilteredView;
    TextView minuteSpeedView;
    TextView headingView;
    TextView trackTypeView;
    TextView turningView;
    TextView memorySizeView;
    TextView recordingTimeView;
    TextView egmValueView;

    Timer timer;
    TimerTask timerTask;
    /**
     * trackTypeNames is indexed directly by getTrackTypes (0 to 3). turnNames takes getMode()+1,
     * so -1, 0 and 1 map to left, straight and right.
     */
    static final String[] trackTypeNames = {"-", "walk","flight","H&F"};
    static final String[] turnNames = {"left","straight","right"};
    /**
     * Indexed by getTrackType()+1, so -1 shows "-" and 2 shows "Flying".
     */
    private static final String[] movingNames = {"-","Still", "Walking", "Flying"};
    LinearLayout dataContainer;

    private DecimalFormat oneDecimalFormat = new DecimalFormat("0.0"),
                          fourDecimalFormat = new DecimalFormat("0.0000");

    /**
     * Every row is inflated from the same layout, so its value and title get fresh ids from
     * nextViewId. That way no two rows share the layout's ids. Only the value view is returned for
     * later updates.
     */
    private TextView addRow(String name) {
        View layout = LayoutInflater.from(this).inflate(R.layout.view_detailed_status, null);
        TextView tv = layout.findViewById(R.id.value);
        TextView title = layout.findViewById(R.id.title);
        title.setText(name);
        tv.setId(nextViewId++);
        title.setId(nextViewId++);

        dataContainer.addView(layout);
        return tv;
    }

    private void addSection(String name) {
        View layout = LayoutInflater.from(this).inflate(R.layout.view_detailed_status_section, null);
        TextView title = layout.findViewById(R.id.title);
        title.setText(name);
        title.setId(nextViewId++);
        dataContainer.addView(layout);
    }

    /**
     * Starts at 1 and grows by two per row and one per section: the first row gets 1 and 2, the
     * second 3 and 4.
     */
    private int nextViewId=1;

    private void refreshValues() {
        // A null fix shows "-" for latitude, longitude and GPS altitude; the recorder and vario
        // filter are read without a null check.
        GeoPoint geoPoint = FlyMeApplication.currentFix;
        FlightTracker flightInfo = FlyMeApplication.flightRecorder;
        speedView.setText(oneDecimalFormat.format(flightInfo.getLastSpeed())+" km/h");
        recordingTimeView.setText(Helper.formatClockShort(flightInfo.getRecordingSeconds()));
        minuteSpeedView.setText(Math.round(FlyMeApplication.flightRecorder.speed)+" km/h");
        // The prefix tells whether the track filter has finished calibrating.
        gpsAltitudeView.setText((FlyMeApplication.getInstance().trackFilter.done ? "(stabile) " : "(calib...) ") + (geoPoint != null ? geoPoint.altitude + " m" : "-"));
        baroAltitudeView.setText(FlyMeApplication.locationFix!=null?oneDecimalFormat.format(FlyMeApplication.locationFix.altitude)+" m":"-");
        gpsAltitudeFilteredView.setText(oneDecimalFormat.format(FlyMeApplication.varioFilter.smoothedGpsAltitude)+" m");
        egmValueView.setText(FlyMeApplication.flightRecorder.describeUndulation());
        baroAltitudeFilteredView.setText(oneDecimalFormat.format(FlyMeApplication.varioFilter.altitude)+" m");
        latitudeView.setText(geoPoint != null ? fourDecimalFormat.format(geoPoint.lat) : "-");
        longitudeView.setText(geoPoint != null ? fourDecimalFormat.format(geoPoint.lon) : "-");
        movingView.setText(movingNames[flightInfo.getTrackType()+1]);
        memorySizeView.setText(""+flightInfo.getPoints().size());
        headingView.setText(""+flightInfo.getHeading());

        VarioFilter vf = FlyMeApplication.varioFilter;
        baroVarioView.setText(oneDecimalFormat.format(vf.baroVario));
        baroVarioFilteredView.setText(oneDecimalFormat.format(vf.fusedVario));
        gpsVarioView.setText(oneDecimalFormat.format(vf.rawClimbRate));
        gpsVarioFilteredView.setText(oneDecimalFormat.format(vf.lastVario));
        int trackType = FlyMeApplication.flightRecorder.getTrackTypes();
        trackTypeView.setText(trackTypeNames[trackType]);
        int turn = FlyMeApplication.flightRecorder.flightStats.getMode();
        turningView.setText(turnNames[turn+1]);
    }

    static void refreshValuesFromTimer(DetailedStatusActivity activity) {
        activity.refreshValues();
    }

    public void startUpdates() {
        // A fresh Timer is created on each resume because a cancelled Timer cannot be scheduled
        // again.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, and views may only be touched on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshValuesFromTimer(DetailedStatusActivity.this);
                    }
                });
            }
        };

        // First run at once, then every 1000 ms. With a fixed rate, runs delayed by a busy thread
        // are caught up in quick succession.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_status);
        dataContainer = findViewById(R.id.datalist_container);

        speedView = addRow("Speed");
        minuteSpeedView = addRow("Minute speed");
        headingView = addRow("Heading");
        turningView = addRow("Turning");
        recordingTimeView= addRow("Recording time");
        movingView = addRow("Moving");
        trackTypeView = addRow("Track type");
        memorySizeView = addRow("Memory track size");
        addSection("GPS");

        latitudeView = addRow("Latitude");
        longitudeView = addRow("Longitude");
        gpsAltitudeView = addRow("Gps Altitude");
        gpsAltitudeFilteredView = addRow("Gps altitude filtered");
        egmValueView = addRow("EGM96 value");
        addSection("Barometer");

        baroAltitudeView = addRow("Baro Altitude");
        baroAltitudeFilteredView = addRow("Baro filtered altitude");
        addSection("Vario");

        baroVarioView = addRow("Baro vario");
        baroVarioFilteredView = addRow("Baro vario filtered");
        gpsVarioView = addRow("GPS vario");
        gpsVarioFilteredView = addRow("GPS vario filtered");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops further refreshes while hidden; purge drops the cancelled task from the queue.
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the rows before the timer's first post arrives.
        refreshValues();
        startUpdates();
    }
}
