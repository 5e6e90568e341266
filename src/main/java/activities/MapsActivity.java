/*
 * Displays a recorded flight track, a task, or both on a terrain map, with a position marker and
 * an info window for one selected fix. onResume reads intent extras or a data URI and sets
 * igcName, trackPath and taskName. onMapReady draws any task, then starts a background thread that
 * reads the track twice through TrackSession: first for the start fix only, then fully into local
 * lists that the UI thread copies into the parallel points, altitudes and times lists. Drawing and
 * camera moves are posted back through App.uiHandler. selectPoint and the info window adapter
 * read the same lists at selectedIndex.
 */
package activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rentatec.FlyMeApplication;
import com.rentatec.Settings2;
import com.rentatec.Helper;
import com.rentatec.flyme.R;

import app.feature.Task;
import app.feature.TaskParser;
import app.map.TaskDrawer;

import track.TrackSession;
import track.TrackState;

import geo.Projection;
import geo.Rect2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import views.MapAltitudePanel;

public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback {

    /**
     * Full path of the track file that TrackSession reads. It is built from the igc directory in
     * onResume, or points at the copied file after copyExternalTrack.
     */
    private String trackPath;
    private String igcName;

    /**
     * Extent of all parsed fixes, built in parseTrackFile and used by drawTrack to fit the camera.
     */
    private LatLngBounds bounds;
    private MapAltitudePanel altitudePanel;
    private String taskName;

    /**
     * True only when the parsed time offset is non-zero. startTime is the session start plus that
     * offset.
     */
    public boolean hasStartTime;
	public long startTime;

	/**
	 * Lower limit of the altitude axis, rounded to hundreds in parseTrackFile; maxAltitude is
	 * always at least 600 above it.
	 */
	public int minAltitude;

	public int maxAltitude;

    /**
     * Parallel lists that share one index per fix: points holds LatLng values, altitudes and times
     * hold Integers. groundElevations holds the ground elevation (m) under each fix. They are public,
     * and altitudePanel receives this activity through attach.
     */
    public final ArrayList<LatLng> points = new ArrayList<LatLng>();
    public final ArrayList<Integer> altitudes = new ArrayList<Integer>();
    public final ArrayList<Integer> times = new ArrayList<Integer>();
    public final ArrayList<Integer> groundElevations = new ArrayList<Integer>();

    private GoogleMap map;
    /**
     * Neither value is changed in this class; both are only passed as arguments when building the
     * outline and base track polylines.
     */
    private int outlineColor = Integer.MIN_VALUE;
    private int trackColor = Short.MIN_VALUE;
    /**
     * Index into the parallel lists of the fix shown by positionMarker and the info window; it
     * stays 0 until selectPoint is called.
     */
    int selectedIndex = 0;
    Marker positionMarker;

    /**
     * Divides the distance from the previous fix by the elapsed hours. For example, a distance of
     * 0.1 over 10 s gives 0.1 / (10/3600) = 36. Returns 0 for the first fix and for two fixes with
     * the same timestamp, so it never divides by zero.
     */
    private float computeSpeed(){
        if ( selectedIndex < 1 ) return 0.0f;

        LatLng selectedP = points.get(selectedIndex);
        LatLng prevP = points.get(selectedIndex-1);
        float distance = Projection.distance((float)prevP.latitude, (float)prevP.longitude, (float)selectedP.latitude, (float)selectedP.longitude);

        int selectedT = times.get(selectedIndex);
        int prevT = times.get(selectedIndex-1);
        int deltaT = selectedT - prevT;
        if ( deltaT == 0) return 0.0f;
        return distance / (deltaT/3600.0f);
    }

    /**
     * Altitude change per second relative to the previous fix. For example, 1225 recorded ten
     * seconds after 1200 gives 2.5. Returns 0 for the first fix or a zero time step.
     */
    private float computeVario(){
        if ( selectedIndex < 1 ) return 0.0f;

        int selectedT = times.get(selectedIndex);
        int prevT = times.get(selectedIndex-1);
        int deltaT = selectedT - prevT;
        if ( deltaT == 0) return 0.0f;

        int selectedH = altitudes.get(selectedIndex);
        int prevH = altitudes.get(selectedIndex-1);
        int deltaH = selectedH - prevH;

        return (float)deltaH / (float)deltaT;
    }

    /**
     * Fits the bounds into a box the size of the whole display, padded by 12% of its width. For
     * example, a 1080 px wide screen gives (int)129.6 = 129 px of padding.
     */
    private void moveCameraToBounds(LatLngBounds bounds){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int mapPadding = (int)(metrics.widthPixels * 0.12);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, mapPadding);
        map.moveCamera(cu);
        map.animateCamera(cu);
    }

    /**
     * Callback target of the renderer's requestPath (ground elevation per fix). It refills the final list instead of replacing
     * it, then redraws the altitude panel.
     */
    private void updateGroundElevations(int[] elevations){
        groundElevations.clear();
        for (int i = 0; i < elevations.length; i++) groundElevations.add(Integer.valueOf(elevations[i]));
        altitudePanel.invalidate();
    }

    /**
     * Runs on the UI thread after parsing and needs at least one point; parseTrackFile returns
     * early on an empty track, so that holds. It reuses the marker placed by moveToStartPoint and
     * creates one at the first fix only if none exists.
     */
    private void drawTrack(ArrayList circleSegments){
        if (positionMarker == null){
            positionMarker = map.addMarker(new MarkerOptions().position(points.get(0)));
        }

        altitudePanel.invalidate();
        moveCameraToBounds(bounds);

        // draw outline
        map.addPolyline(new PolylineOptions()
                .clickable(false)
                .color(outlineColor)
                .width(Helper.dpToPx(4.0f))
                .addAll(points));

        // draw track
        if(circleSegments.size() == 0){
            // With no circling ranges, the whole track is drawn in yellow over the wider outline.
            map.addPolyline(new PolylineOptions()
                    .clickable(false)
                    .color(Settings2.colorLightRed)
                    .width(Helper.dpToPx(2.0f))
                    .addAll(points));
        } else {
            // With ranges present, the full track is drawn first in another colour, and the yellow
            // ranges are added afterwards so they lie on top.
            map.addPolyline(new PolylineOptions()
                    .clickable(false)
                    .color(trackColor)
                    .width(Helper.dpToPx(2.0f))
                    .addAll(points));

            // then the circleSegments on top
            for (Iterator it = circleSegments.iterator(); it.hasNext();){
                int[] segmentIdx = (int[])it.next();
                ArrayList segmentPoints = new ArrayList();
                // Each range is [start, end) in point indices, so the end index itself is
                // excluded.
                for (int i = segmentIdx[0]; i < segmentIdx[1]; i++) segmentPoints.add(points.get(i));

                map.addPolyline(new PolylineOptions()
                        .clickable(false)
                        .color(Settings2.colorLightRed)
                        .width(Helper.dpToPx(2.0f))
                        .addAll(segmentPoints));
            }
        }

        // draw start/finish
        MarkerOptions startMarker = new MarkerOptions()
                .position(points.get(0))
                .title(FlyMeApplication.resourceText(R.string.start))
                .anchor(0.5f, 0.5f);//set anchor
        startMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.spotgreen));

        MarkerOptions finishMarker = new MarkerOptions()
                .position(points.get(points.size()-1))
                .title(FlyMeApplication.resourceText(R.string.finish))
                .anchor(0.5f, 0.5f);//set anchor
        finishMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.spotred));

        map.addMarker(startMarker);
        map.addMarker(finishMarker);
    }

    /**
     * Runs on the thread started in onMapReady. The quick start-point pass posts a camera move
     * before the slower full parse. Does nothing when only a task was chosen.
     */
    private void loadTrack(){
        if(igcName != null) {
            loadStartPoint();
            parseTrackFile();
        }
    }

    /**
     * Zooms to level 8 around the first fix. When a track exists, positionMarker is first created
     * here.
     */
    private void moveToStartPoint(LatLng pos){
        CameraUpdate cu;// zoom in cityville  (could compute higher zoom from speed?)
        cu = CameraUpdateFactory.newLatLngZoom(pos, 8.0f);
        map.moveCamera(cu);
        positionMarker = map.addMarker(new MarkerOptions().position(pos));
        altitudePanel.invalidate();
    }

    /**
     * Copies points into float arrays plus a Rect2 of their extent for FlyMeApplication.mapRenderer.requestPath;
     * the ground elevations come back through updateGroundElevations.
     */
    private void requestGroundElevations(){
        final int size = points.size();
        float[] latitudes = new float[size];
        float[] longitudes = new float[size];
        final Rect2 mapBounds = new Rect2();
        for (int i = 0; i < size; i++){
            LatLng latlng = points.get(i);
            latitudes[i] = (float)latlng.latitude;
            longitudes[i] = (float)latlng.longitude;
            mapBounds.extend(latitudes[i], longitudes[i]);
        }
        FlyMeApplication.mapRenderer.requestPath(latitudes, longitudes, mapBounds, elevations -> updateGroundElevations((int[])elevations));
    }

    private void parseTrackFile(){
        // Filled here and handed to the fields on the UI thread at the end, so that the panel and
        // the info window never read the fields while they grow. They shadow the fields as well.
        final ArrayList<LatLng> points = new ArrayList<LatLng>();
        final ArrayList<Integer> altitudes = new ArrayList<Integer>();
        final ArrayList<Integer> times = new ArrayList<Integer>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // The sampling value passed to TrackSession grows with file size, estimated at 35 bytes
        // per line. For example, 350,000 bytes gives 10,000 lines and sampling 60; 70,000 bytes
        // gives 2,000 lines and 30; up to 1,000 lines keeps 0. A null trackPath also keeps 0.
        int sampling = 0;// sampling when the file is big
        if (trackPath != null){
            int approxLineCount = (int)new File(trackPath).length() / 35;
            if (approxLineCount > 8000){
                sampling = 60;
            } else {
                if (approxLineCount > 1000)
                    sampling = 30;
            }
        }

        TrackState previewState = new TrackState();
        TrackSession previewSess = new TrackSession(trackPath, sampling, previewState);

        ArrayList segmentsToDraw = new ArrayList();

        boolean inCircle = false;
        int startIndex = 0;
        // The locals start at 9999 and -9999 so the first fix replaces both. They shadow the
        // fields until they are copied at the end.
        int minAltitude = 9999;
        int maxAltitude = -9999;

        try {
            while (previewSess.advance()) {
                LatLng latlng = new LatLng(previewSess.latitude, previewSess.longitude);
                if (previewSess.altitude > maxAltitude) maxAltitude = previewSess.altitude;
                if (previewSess.altitude < minAltitude) minAltitude = previewSess.altitude;
                points.add(latlng);
                altitudes.add(Integer.valueOf(previewSess.altitude));
                times.add(Integer.valueOf(previewSess.seconds));
                builder.include(latlng);

                // Each time previewState.inSegment flips, the index recorded is the list size
                // after the current fix was appended. Leaving a segment emits [startIndex, that
                // size) as a range to draw.
                if (inCircle != previewState.inSegment) {
                    int cp = points.size();
                    if (inCircle) segmentsToDraw.add(new int[]{startIndex, cp});
                    inCircle = previewState.inSegment;
                    startIndex = cp;
                }
            }
        } finally {
            // Closes the session even if advance throws.
            previewSess.close();
        }
        // With an empty track nothing is drawn and bounds stays unset; returning here also avoids
        // building bounds from no points.
        if (points.size() == 0) return;

        // if last section still in circle, goto end of track
        if (inCircle && startIndex > 0) {
            segmentsToDraw.add(new int[]{startIndex, points.size()});
        }

        // to be sure a proper y scale appears
        minAltitude = Math.round(minAltitude / 100) * 100;
        maxAltitude = (Math.round(maxAltitude / 100) * 100) + 100;

        if (maxAltitude - minAltitude < 600){
            maxAltitude = minAltitude + 600;
        }
        this.minAltitude = minAltitude;
        this.maxAltitude = maxAltitude;

        // timeOffsetSec is in seconds and startMillis in milliseconds, hence the factor of 1000.
        startTime = previewSess.startMillis + previewState.timeOffsetSec * 1000;
        hasStartTime = previewState.timeOffsetSec != 0;

        bounds = builder.build();

        previewSess.finish();

        // The lists are handed to the UI thread, and this thread does not touch them after
        // posting.
        FlyMeApplication.uiHandler.post(() -> {
            this.points.clear(); this.points.addAll(points);
            this.altitudes.clear(); this.altitudes.addAll(altitudes);
            this.times.clear(); this.times.addAll(times);
            requestGroundElevations();
            drawTrack(segmentsToDraw);
        });
    }

    /**
     * Opens a separate session only to read the first fix. If the file yields no fix, nothing is
     * posted.
     */
    private void loadStartPoint(){
        TrackSession startSess = new TrackSession(trackPath);
        try {
            if (!startSess.advance()) return;

            LatLng startLatLng = new LatLng(startSess.latitude, startSess.longitude);
            FlyMeApplication.uiHandler.post(() -> moveToStartPoint(startLatLng));
        } finally {
            startSess.close();
        }
    }

    /**
     * Both branches copy to the same fixed name in the igc directory, replacing any earlier
     * external track. A content URI whose stream comes back null leaves igcName and trackPath
     * unchanged. IOExceptions propagate to onResume.
     */
    private void copyExternalTrack(Uri contentUri) throws IOException {
        if (ContentResolver.SCHEME_CONTENT.equals(contentUri.getScheme())) {
            InputStream inputStream = getContentResolver().openInputStream(contentUri);
            if (inputStream != null) {
                BufferedReader trackReader = new BufferedReader(new InputStreamReader(inputStream));
                igcName = "external-track.igc";
                trackPath = FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName;
                Helper.writeReaderToFile(trackReader, trackPath);
            }
        } else {
            // assume the uri refers to a file
            String srcPath = contentUri.getPath();
            igcName = "external-track.igc";
            trackPath = FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName;
            Helper.copyFile(srcPath, trackPath);
        }
    }

    /**
     * point must be a valid index and positionMarker must already exist. The camera pans only when
     * the fix lies outside the visible region.
     */
    public void selectPoint(int point) {
        selectedIndex = point;
        LatLng latLng = points.get(point);

        positionMarker.setPosition(latLng);
        positionMarker.showInfoWindow();

        if (!map.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }

    }

    /**
     * The task, if any, is drawn first and its bounds fitted. The track load then starts on its
     * own thread either way and does nothing without igcName.
     */
    @Override
    public void onMapReady(GoogleMap gmap) {
        map = gmap;
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        map.setInfoWindowAdapter(new MarkerInfoAdapter(this));

        if(taskName != null) {
            TaskDrawer taskDrawer = new TaskDrawer(map);
            ArrayList markers = new ArrayList();
            ArrayList circles = new ArrayList();
            Task task = TaskParser.parse(taskName);
            task.recalculateDistances();
            taskDrawer.drawTask(task, markers, circles);
            moveCameraToBounds(taskDrawer.bounds);
        }
        new Thread(()->loadTrack()).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // find map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // map stays null until onMapReady is called.
        mapFragment.getMapAsync(this);

        altitudePanel = findViewById(R.id.mappanel);
        altitudePanel.attach(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses whatever igcName holds at this moment; returning false shows no menu.
        if(igcName != null){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.maps_toolbar, menu);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Upload and email pass igcName under "igcname". Delete asks for confirmation and closes the
     * screen only after the track is deleted. Every case falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Resource ids are not constants in this build, so the items are told apart with if/else.
        int itemId = item.getItemId();
        if (itemId == R.id.action_upload) {
                Bundle bundle = new Bundle();
                bundle.putString("igcname", igcName);

                final Intent intent = new Intent(this, UploadActivity.class);
                intent.putExtras(bundle);
                FlyMeApplication.launchIntent(this, intent);

        } else if (itemId == R.id.action_send_to_email) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("igcname", igcName);

                final Intent intent2 = new Intent(this, IgcMailerActivity.class);
                intent2.putExtras(bundle2);
                FlyMeApplication.launchIntent(this, intent2);

        } else if (itemId == R.id.action_delete) {
                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.delete_track)
                    .setMessage(R.string.sure_delete_file)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                          	FlyMeApplication.appState.removeAndDelete(igcName);
                          	finish();
                          }
                    }).setNegativeButton(R.string.no, null).show();
        } else if (itemId == R.id.action_play) {
                Toast.makeText(this, "Start playing??!!", Toast.LENGTH_LONG).show();
                // Replay reads the file from the igc directory, opens MainActivity and closes this
                // screen.
                String replayPath = FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName;
                FlyMeApplication.getInstance().startReplay(replayPath);
                FlyMeApplication.launchIntent(this, new Intent(this, MainActivity.class));
                finish();
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Extras are read again on every resume, so the fields follow the current intent.
    	Intent lastIntent = getIntent();
        Bundle bundle = lastIntent.getExtras();

        if (bundle != null) {
            igcName = bundle.getString("igcname");
            if(igcName != null){
                trackPath = FlyMeApplication.getInstance().getIgcDirectory() + "/" + igcName;
            }
            taskName = bundle.getString("taskname");
        }

        Uri content = lastIntent.getData();

        // A data URI overrides the extras. If copying fails, an error dialog is shown and the rest
        // of the setup is skipped.
        if (content != null) {
            try {
                copyExternalTrack(content);
            } catch (IOException e){
                String title = FlyMeApplication.resourceText(R.string.error);
                String message = e.getLocalizedMessage();
                Helper.showAlertDialog(this, title, message, true);
                return;
            }
        }

        // neither track nor task selected => nothing to show
        if((igcName == null || igcName.isEmpty()) && (taskName == null)){
            finish();
            return;
        }

        // only task selected => metrics not applicable
        if(igcName == null)
            altitudePanel.setVisibility(View.GONE);

        if(igcName != null) {
            getSupportActionBar().setTitle(igcName);
        }else{
            if(taskName != null) {
                getSupportActionBar().setTitle(taskName);
            }
        }
    }

    /**
     * Inflates one view once and refills it each time. Values come from selectedIndex, not from
     * the marker argument.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        TextView timeText;
        TextView altitudeText;
        TextView speedText;
        TextView varioText;
        LayoutInflater inflater;
        Context context;
        View infoView;
        DecimalFormat format;
        public MarkerInfoAdapter(Context context) {
            this.context = context;
            format = new DecimalFormat("0.0");
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            infoView = inflater.inflate(R.layout.marker_infowindow, null);
            timeText = infoView.findViewById(R.id.infowin_time);
            altitudeText = infoView.findViewById(R.id.infowin_alt);
            speedText = infoView.findViewById(R.id.infowin_speed);
            varioText = infoView.findViewById(R.id.infowin_vario);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The lists stay empty until the background read has handed them over.
            if (selectedIndex >= times.size()) return null;
            // times holds seconds relative to startTime, which is in milliseconds.
            long selectedTime = startTime +  times.get(selectedIndex) * 1000L;

            timeText.setText(Helper.formatMillisTime(selectedTime));
            altitudeText.setText(altitudes.get(selectedIndex) + " m");

            speedText.setText(format.format(computeSpeed()) + " km/h");
            varioText.setText(format.format(computeVario()) + " m/s");

            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    }

}
