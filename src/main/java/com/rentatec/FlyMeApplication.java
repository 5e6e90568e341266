/*
 * Holds the app's shared objects in static fields, creates them in initApp and routes live sensor
 * data through them. GPS fixes reach gpsListener and pressure samples reach pressureListener,
 * either from the built-in providers or through the Bluetooth bridge that is given both listeners.
 * Each fix updates the shared fix objects and feeds the flight recorder, navigators, live tracking
 * and vario filter, then announces the change as a local broadcast carrying an integer event code.
 * A non-null replayer marks replay mode, in which live input is dropped; startReplay and
 * stopReplay save and restore the live position. onCreate must run first and initApp before any
 * listener or static helper touches the objects it creates.
 */
package com.rentatec;

import activities.MainActivity;
import activities.MapsActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.rentatec.flyme.R;

import common.DateUtil;
import common.FileUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import btdevice.BtDevice;
import btdevice.DeviceEventBridge;

import airspace.AirspaceManager;
import airspace.Ray;

import e1.OverlayManager;
import livetrack.PilotRegistry;
import livetrack.PilotRegistryImpl;

import app.feature.Task;

import geo.AltitudeSample;
import geo.FlightStatus;
import geo.GeoPoint;
import geo.ResultCallback;

import locationprovider.BasicLocationProvider;
import locationprovider.LocationProvider;
import locationprovider.PressureSensor;
import locationprovider.FusedLocationProvider;

import elevation.tiles.TerrainProfile;
import elevation.tiles.ZipTileLoader;

import app.elevation.ElevationSampler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import types.PoiPoint;

public class FlyMeApplication extends Application {
   public static RouteUpdater flightController;
   public static Ray dataStore;
   public static FlightTracker flightRecorder;
   public static DeviceEventBridge btDeviceManager;
   public static TrackReplayer replayer;
   public static DataCache appState;
   public static AltitudeSample locationFix;
   /**
    * Latest position used by all consumers; during replay it holds replayed data, and it is saved
    * as the last location on shutdown.
    */
   public static GeoPoint currentFix;
   /**
    * Parks the live position while a replay runs; startReplay fills it and stopReplay copies it
    * back into currentFix.
    */
   public static GeoPoint emptyFix;
   public static FlightStatus navigator;
   public static FlightStatus taskNavigator;
   public static Handler uiHandler;
   public static ArrayList trackList;
   public static AirspaceManager airspaceManager;
   public static VarioFilter varioFilter;
   public static PilotRegistry pilotRegistry;
   public static OverlayManager overlayManager;
   public static ZipTileLoader mapDataCache;
   public static TerrainProfile terrainProfile;
   public static ElevationSampler mapRenderer;
   public static ScreenKeeper themeManager;
   public static ArrayList pendingItems = new ArrayList<>();
   private static FlyMeApplication instance;
   private static LocalBroadcastManager localBroadcastManager;
   /**
    * Ground elevation from mapRenderer at the latest fix, read back through getTerrainElevation.
    */
   private static int terrainElevation;
   /**
    * Fix time of the last fix that triggered refreshTrack; resetting it to 0 lets the next fix
    * with a time above 60000 trigger it again.
    */
   private static long lastUpdateTime = 0L;
   private static boolean shuttingDown = false;
   private static boolean activityReady = false;
   private LocationProvider gpsProvider;
   private PressureSensor pressureSensor;
   private StoragePaths storage;
   /**
    * Receives AltitudeSample objects; the cast in onResult means any other result type throws
    * ClassCastException.
    */
   ResultCallback pressureListener = new ResultCallback() {
      @Override
      public void onResult(Object result) {
         onAltitude((AltitudeSample) result);
      }

      public void onAltitude(AltitudeSample sample) {
         // Replayed data is not overwritten by live pressure, matching the check in gpsListener.
         if (FlyMeApplication.replayer != null) {
            return;
         }

         // locationFix.altitude is what gpsListener passes to flightRecorder.onFix, so barometric
         // altitude, not GPS altitude, drives the recorder.
         FlyMeApplication.locationFix.set(sample);
         FlyMeApplication.varioFilter.onAltitudeSample(sample);
         // Event 2 marks a pressure update; receivers tell events apart by the "event" extra.
         FlyMeApplication.broadcastEvent(2);
      }
   };
   ResultCallback gpsListener = new ResultCallback() {
      @Override
      public void onResult(Object result) {
         onLocation((GeoPoint) result);
      }

      public void onLocation(GeoPoint location) {
         // The EGM96 correction is applied before the replay check and before any other use of the
         // fix.
         if (Settings2.useEgm96) {
            FlyMeApplication.flightRecorder.applyUndulation(location);
         }

         // live fixes are ignored while a track is being replayed
         if (FlyMeApplication.replayer != null) {
            return;
         }

         FlyMeApplication.currentFix.set(location);

         try {
            FlyMeApplication.setTerrainElevation(FlyMeApplication.mapRenderer.getElevation());
            // Every later step except the vario filter runs only when the recorder accepts the fix
            // by returning true.
            if (FlyMeApplication.flightRecorder.onFix(location, FlyMeApplication.locationFix.altitude)) {
               if (FlyMeApplication.navigator.active) {
                  FlyMeApplication.navigator.update(location.lat, location.lon, location.altitude);
               }

               // advanceIfReached runs only while a task is active; when it reports a reached
               // point, the last fix is written to the log.
               if (Task.isActive() && Task.current.advanceIfReached()) {
                  FlyMeApplication.flightRecorder.writeLast();
               }

               if (FlyMeApplication.taskNavigator.active) {
                  // The live-tracking target is looked up by id in the registry's aircraft map;
                  // with live tracking off the registry is null and the lookup is skipped.
                  PoiPoint target = FlyMeApplication.pilotRegistry == null ? null : (PoiPoint) FlyMeApplication.pilotRegistry.aircraft
                          .get(FlyMeApplication.taskNavigator.targetId);
                  if (target != null) {
                     FlyMeApplication.taskNavigator.setTarget(target);
                  } else {
                     // The navigator is flagged and still updated below against whatever target it
                     // held before.
                     FlyMeApplication.taskNavigator.targetMissing = true;
                  }

                  FlyMeApplication.taskNavigator.update(location.lat, location.lon,
                          location.altitude);
               }

               // addFix is called only until the detector is done; a rejected fix resets the
               // recorder at this position unless the recorder is in standby.
               if (!FlyMeApplication.this.trackFilter.done && !FlyMeApplication.this.trackFilter.addFix(location)
                       && !FlyMeApplication.flightRecorder.isStandby()) {
                  FlyMeApplication.flightRecorder.reset(location);
               }

               if (FlyMeApplication.pilotRegistry != null) {
                  FlyMeApplication.pilotRegistry.onFix(location);
               }

               // Throttles refreshTrack by fix time: with the last update at 100000, a fix at
               // 150000 is skipped and one at 160001 runs it and stores 160001.
               if (location.time - FlyMeApplication.getLastUpdateTime() > 60000L) {
                  FlyMeApplication.setLastUpdateTime(location.time);
                  FlyMeApplication.refreshTrack();
               }

               FlyMeApplication.mapRenderer.fillProfile(FlyMeApplication.terrainProfile);
            }

            // The vario filter sees every non-replay fix, including ones the recorder rejected.
            FlyMeApplication.varioFilter.onFix(location);
         } catch (IOException e) {
            FlyMeApplication.logException(e);
         }

         // Event 1 is sent even when an IOException was logged above.
         FlyMeApplication.broadcastEvent(1);
      }
   };
   /**
    * Instance field, reached from gpsListener through FlyMeApplication.this.
    */
   public final CirclingDetector trackFilter = new CirclingDetector();
   public long startTime = 0L;

   public static boolean isActivityReady() {
      return activityReady;
   }

   public static boolean isReplaying() {
      return replayer != null;
   }

   public static boolean isRecording() {
      return flightRecorder != null && flightRecorder.isLogging();
   }

   public static boolean isServiceRunning() {
      return instance != null && Helper.XcService.isServiceRunning(MainActivity.getInstance());
   }

   public static boolean isShuttingDown() {
      return shuttingDown;
   }

   private static void showError(final Throwable error) {
      broadcastMessage(error.getMessage(), true);
   }

   public static void logInfo(String message) {
      String line = DateUtil.now() + "\t" + message;
      // Appends a tab-separated timestamp and message to info.log; instance and its storage must
      // already exist from onCreate.
      FileUtil.appendLine(instance.storage.getInternalPath("info.log"), line);
   }

   /**
    * Scoring refresh only when OLC scoring is on; the airspace rebuild runs every time.
    */
   public static void refreshTrack() {
      if (Settings2.olcScoring) {
         flightController.refresh();
      }

      airspaceManager.rebuild();
   }

   /**
    * Decides whether to show the background-location notice instead of the normal permission
    * request: below API 29 never; on API 29 only before the first notice; on API 30 and up until
    * it has been shown twice, e.g. count 1 gives true and count 2 gives false.
    */
   private boolean needsBackgroundPermission() {
      if (Build.VERSION.SDK_INT < 29) {
         return false;
      } else {
         int requestCount = Settings.getBackgroundLocationNoticeCount();
         boolean atLeastApi30 = Build.VERSION.SDK_INT >= 30;
         boolean needed = false;
         if (atLeastApi30) {
            needed = true;
            if (requestCount >= 2) {
               needed = false;
            }
         } else if (requestCount < 1) {
            needed = true;
         }

         return needed;
      }
   }

   public static void reloadTrackList() {
      // The list is always emptied, so when storage is not ready it stays empty and no event is
      // sent.
      trackList.clear();
      if (instance.storage.isStorageReady()) {
         WaypointLoader.addWaypoints(trackList);
         broadcastEvent(7);
      }

   }

   /**
    * Moves files found in the app files "igc" folder into getIgcDirectory; a missing folder makes
    * listFiles return null and the method returns before the toast.
    */
   private void installDemoFiles() {
      String sourceDir = getInstance().getFilesDir().getAbsolutePath() + "/igc";
      File[] files = (new File(sourceDir)).listFiles();
      if (files == null) {
         return;
      }

      Toast.makeText(getInstance(), "Installing FlyMe files...", Toast.LENGTH_LONG).show();
      String targetDir = getInstance().getIgcDirectory();
      int count = files.length;

      for(int index = 0; index < count; ++index) {
         File source = files[index];
         File target = new File(targetDir + "/" + source.getName());

         try {
            // Below API 26 the file is copied; otherwise an atomic move is tried first and a copy
            // is the fallback when the move throws.
            if (Build.VERSION.SDK_INT < 26) {
               Helper.copyFileNio(source, target, false);
            } else {
               try {
                  Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
               } catch (Exception moveError) {
                  Helper.copyFileNio(source, target, false);
               }
            }
         } catch (IOException e) {
            // A failed file is only printed, and the loop carries on with the rest.
            e.printStackTrace();
         }
      }

   }

   /**
    * Every broadcast uses the action "local-action"; localBroadcastManager is set in initApp, so
    * calling this earlier throws NullPointerException.
    */
   public static void broadcastEvent(int event) {
      Intent intent = new Intent("local-action");
      intent.putExtra("event", event);
      localBroadcastManager.sendBroadcast(intent);
   }

   public static void broadcastEventWithExtras(int event, Bundle extras) {
      Intent intent = new Intent("local-action");
      if (extras != null) {
         intent.putExtras(extras);
      }

      // Set after the extras, so an "event" key inside extras is replaced by the given code.
      intent.putExtra("event", event);
      localBroadcastManager.sendBroadcast(intent);
   }

   public static void broadcastMessage(String message, boolean showDialog) {
      Intent intent = new Intent("local-action");
      // Event 10 carries a message text and a flag asking receivers to show it as a dialog.
      intent.putExtra("event", 10);
      intent.putExtra("message", message);
      intent.putExtra("dialog", showDialog);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * On interruption the stack trace is printed and the sleep ends early.
    */
   public static void sleepQuietly(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   public static void launchIntent(Context context, Intent intent) {
      context.startActivity(intent);
   }

   public static void resetFlight() {
      flightRecorder.closeLog();
      // Resets against the current fix, which keeps the position and clears the altitude sample
      // and update time.
      instance.resetPosition(currentFix);
   }

   public static String resourceText(int resId) {
      return instance.getResources().getString(resId);
   }

   public static FlightStatus getMainNavigator() {
      return navigator;
   }

   static long getLastUpdateTime() {
      return lastUpdateTime;
   }

   public static void startBackgroundService() {
      Helper.XcService.refreshNotification();
   }

   static void setTerrainElevation(int value) {
      terrainElevation = value;
   }

   static void setLastUpdateTime(long time) {
      lastUpdateTime = time;
   }

   public static String getAirspacePath() {
      return instance.storage.getInternalSubdir("air");
   }

   public static FlyMeApplication getInstance() {
      return instance;
   }

   private static PilotRegistry createPilotRegistry() {
      return new PilotRegistryImpl();
   }

   public static StoragePaths getStorage() {
      return instance.storage;
   }

   public static void requestBackgroundLocation(Activity activity) {
      // Starts the foreground service only when it is not already running: always below API 29,
      // otherwise only once background location is granted (0 is PERMISSION_GRANTED).
      if (!isServiceRunning()) {
         boolean allowed;
         if (Build.VERSION.SDK_INT < 29) {
            allowed = true;
         } else {
            allowed = false;
         }

         if (!allowed && activity.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            allowed = true;
         }

         if (!allowed) {
            return;
         }

         Helper.XcService.startService(activity);
      }

   }

   public static String getErrorLogPath() {
      return getStorage().getInternalPath("error.log");
   }

   /**
    * Writes the full stack trace with a timestamp to error.log, ignoring a failed write, adds a
    * one-line entry to info.log, then shows the message as a dialog.
    */
   public static void logException(Throwable error) {
      error.printStackTrace();
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      error.printStackTrace(printWriter);
      String stackTrace = stringWriter.toString();
      String logPath = getErrorLogPath();

      try (PrintWriter logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logPath, true)))) {
         logWriter.println(DateUtil.now());
         logWriter.println(stackTrace);
      } catch (IOException ignored) {
      }

      logInfo("Exception: " + error.getMessage());
      // Posted through uiHandler with a 100 ms delay so the broadcast is sent from the handler's
      // thread; uiHandler exists only after initApp.
      uiHandler.postDelayed(() -> showError(error), 100L);
   }

   /**
    * Fix path without the replay check and the circling detector; every step runs whatever
    * flightRecorder.onFix returns, and the fix's own altitude is passed to the recorder.
    */
   public static void onLocationUpdate(GeoPoint location) {
      try {
         currentFix.set(location);
         terrainElevation = mapRenderer.getElevation();
         flightRecorder.onFix(location, location.altitude);
         if (navigator.active) {
            navigator.update(location.lat, location.lon, location.altitude);
         }

         if (Task.isActive()) {
            Task.current.advanceIfReached();
         }

         // Unlike gpsListener, an unknown target id leaves the task navigator without an update
         // instead of flagging it.
         if (pilotRegistry != null && taskNavigator.active) {
            PoiPoint target = (PoiPoint) pilotRegistry.aircraft.get(taskNavigator.targetId);
            if (target != null) {
               taskNavigator.setTarget(target);
               taskNavigator.update(location.lat, location.lon, location.altitude);
            }
         }

         varioFilter.onFix(location);
         if (location.time - lastUpdateTime > 60000L) {
            lastUpdateTime = location.time;
            refreshTrack();
         }

         mapRenderer.fillProfile(terrainProfile);
      } catch (IOException e) {
         logException(e);
      }

      broadcastEvent(1);
   }

   public static int getTerrainElevation() {
      return terrainElevation;
   }

   public static void applyTaskList(ArrayList list) {
      // Requests an airspace reload and refills the terrain profile before rebuilding hotspots
      // from a non-null list.
      closeSession();
      mapRenderer.fillProfile(terrainProfile);
      if (list != null) {
         HotspotList.rebuildHotspots(list);
      }

   }

   public static void initMainActivity(MainActivity activity) {
      activity.layout.relayout();
      activity.applySettings();
      if (Settings2.keepScreenOn) {
         themeManager.setScreenLock(activity, true);
      } else {
         themeManager.setScreenLock(activity, false);
      }

      if (Settings2.fullScreen) {
         activity.getWindow().addFlags(1024);
      } else {
         activity.getWindow().clearFlags(1024);
      }

      // 0 leaves orientation to the system; 1 requests orientation 1 and every other value
      // requests 0.
      if (Settings2.screenOrientation != 0) {
         activity.setRequestedOrientation(Settings2.screenOrientation == 1 ? 1 : 0);
      }

      // activityReady is still false on the first call, so event 1 is sent only when an activity
      // is initialised again and no replay runs.
      if (activityReady && !isReplaying()) {
         broadcastEvent(1);
      }

      getInstance().handleIntentData(activity.getIntent());
      Settings2.batteryOptStatus = ScreenKeeper.getBatteryOptStatus(activity);
      activityReady = true;
      // Runs after activityReady is set, so the service can start once the permission is already
      // granted.
      requestBackgroundLocation(activity);
   }

   public static void closeSession() {
      airspaceManager.requestReload();
   }

   public void applySettings() {
      // Settings are reloaded and the vario reset; startSounds also stops the beeper when the
      // volume is now 0.
      Settings2.loadSettings();
      varioFilter.reset();
      VarioSoundThread.startSounds(this);
      if (Settings2.enableLivetrack) {
         // A running registry is kept; a missing or inactive one is replaced and started;
         // disabling live tracking drops the reference.
         if (pilotRegistry == null || !pilotRegistry.isActive()) {
            pilotRegistry = createPilotRegistry();
            pilotRegistry.start();
         }
      } else {
         pilotRegistry = null;
      }

   }

   private void copyAssets() {
      // The layouts are copied with the last flag true only for installs upgraded from version 7
      // or later.
      boolean copy = !(Settings2.previousVersionCode < 7);
      String[] layoutSets = new String[]{"default", "set1", "map50", "map60", "map80", "init"};
      int count = layoutSets.length;

      // Six layout sets with four portrait and four landscape files each, 48 copies in all.
      for(int index = 0; index < count; ++index) {
         String layoutSet = layoutSets[index];
         Helper.copyAsset("layouts/" + layoutSet + "/layout-0.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-1.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-2.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-3.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-land-0.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-land-1.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-land-2.xml", "",
                                 false, copy);
         Helper.copyAsset("layouts/" + layoutSet + "/layout-land-3.xml", "",
                                 false, copy);
      }

      // the last fallback that LayoutParser reads
      Helper.copyAsset("layouts/default/layout.xml", "", false, copy);
      // The demo track is the only asset here copied regardless of version and storage state.
      Helper.copyAsset("demo.igc", "igc", false, true);
      // Airspace, task and waypoint files go to shared storage, so they are copied only when it is
      // ready.
      if (storage.isStorageReady()) {
         Helper.copyAsset("airspaces/slovenia.txt", "", true,
                                 false);
         Helper.copyAsset("airspaces/rentatec.txt", "", true,
                                 false);
         Helper.copyAsset("airspaces/SLO_CABLES_m.txt", "", true,
                                 false);
         Helper.copyAsset("demo-task.cup", "tasks", true, false);
         Helper.copyAsset("demo-waypoints.cup", "waypoints", true, true);
      }
   }

   /**
    * Walks the permission results in step (0 means granted); a granted fine location starts GPS
    * and asks for background location, and after the loop the service start is retried.
    */
   public void requestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
      int index = 0;

      while(true) {
         boolean granted = true;
         if (index >= permissions.length) {
            requestBackgroundLocation(activity);
            return;
         }

         if (grantResults[index] != 0) {
            granted = false;
         }

         String permission = permissions[index];
         if (granted && permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
            startGpsLocation(activity);
            PermissionChecker.requestBackgroundLocation(activity);
         } else if (granted) {
            permission.equals("android.permission.WRITE_EXTERNAL_STORAGE");
         }

         ++index;
      }
   }

   /**
    * Opens the system prompt asking to exempt this package from battery optimisation.
    */
   public void requestBatteryExemption(Activity activity) {
      Intent intent = new Intent();
      intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
      intent.setData(Uri.parse("package:" + getInstance().getPackageName()));
      activity.startActivity(intent);
   }

   public void shutdown(Activity activity) {
      // Order matters: stopReplay restores the live fix before saveLastLocation runs, and removing
      // callbacks drops any pending error dialogs before the log and devices close.
      themeManager.releaseScreenLock(activity);
      shuttingDown = true;
      VarioSoundThread.stopSounds();
      stopReplay();
      uiHandler.removeCallbacksAndMessages(null);
      flightRecorder.closeLog();
      BtDevice.disconnect();
      if (gpsProvider != null) {
         gpsProvider.stop();
         gpsProvider = null;
      }

      if (pressureSensor != null) {
         pressureSensor.stop();
         pressureSensor = null;
      }

      Settings.saveLastLocation(currentFix);
      // With an activity and a running service, only the service is stopped; otherwise the process
      // exits.
      if (activity != null && isServiceRunning()) {
         stopService(new Intent(activity, Helper.XcService.class));
      } else {
         System.exit(0);
      }

   }

   /**
    * Accepts null, as startReplay passes; zeroing lastUpdateTime makes the next fix refresh the
    * track, and event 7 tells receivers to redraw.
    */
   public void resetPosition(GeoPoint location) {
      flightRecorder.reset(location);
      locationFix.altitude = 0.0F;
      locationFix.time = 0L;
      lastUpdateTime = 0L;
      flightController.reset();
      varioFilter.reset();
      broadcastEvent(7);
   }

   public void startReplay(String path) {
      // remember the live position so it can be restored after the replay
      if (replayer == null) {
         emptyFix.set(currentFix);
      }

      // Stops any previous replay, restoring the live fix, before the new replayer is set; from
      // then on both listeners ignore live data.
      stopReplay();
      replayer = new TrackReplayer();
      resetPosition(null);
      varioFilter.reset();
      // Receivers get event 5 from stopReplay and then event 6 before playback starts.
      broadcastEvent(6);
      replayer.start(path);
   }

   public void stopReplay() {
      // Restoring currentFix from emptyFix also resets the recorder at the live position.
      if (replayer != null) {
         replayer.stop();
         replayer = null;
         currentFix.set(emptyFix);
         resetPosition(currentFix);
      }

      // The vario reset and event 5 happen even when nothing was replaying.
      varioFilter.reset();
      broadcastEvent(5);
   }

   public void setPoiEnabled(boolean enabled) {
      if (enabled) {
         // Enabling always creates and starts a new registry, replacing any existing one.
         pilotRegistry = createPilotRegistry();
      } else {
         pilotRegistry = null;
      }

      if (pilotRegistry != null) {
         pilotRegistry.start();
      }

   }

   private void startPressureSensor(Activity activity) {
      // The built-in barometer is used only when present and debug mode is off.
      if (PressureSensor.isAvailable(activity)
              && !Settings2.debugMode) {
         pressureSensor = new PressureSensor(this, pressureListener);
         pressureSensor.start();
      }

      // With an external barometer the built-in sensor is stopped straight away, so pressure
      // reaches pressureListener only through the Bluetooth bridge.
      if (Settings2.externalBarometer) {
         restartPressureSensor(false);
      }

   }

   private void startGpsLocation(Activity activity) {
      // The old provider is stopped before being replaced, so two providers never feed gpsListener
      // at once.
      if (gpsProvider != null) {
         gpsProvider.stop();
      }

      if (Settings2.useFusedProvider && FusedLocationProvider.isSupported(activity)) {
         gpsProvider = new FusedLocationProvider(this, gpsListener);
      } else {
         gpsProvider = new BasicLocationProvider(this, gpsListener);
      }

      // Without location permission the provider is created but not attached or started.
      if (PermissionChecker.hasLocationPermission(activity)) {
         gpsProvider.attach(activity);

         // The phone GPS runs only when neither an external GPS nor a connected Bluetooth device
         // supplies fixes.
         if (!Settings2.externalGps && !BtDevice.isConnected()) {
            gpsProvider.start();
         }

         if (Settings2.externalGps) {
            restartGpsLocation(false);
         }

      }

      // Runs whether or not permission was granted.
      startBackgroundService();
   }

   /**
    * false only stops the sensor; true stops then starts it; nothing happens when no sensor
    * exists.
    */
   public void restartPressureSensor(boolean restart) {
      if (pressureSensor != null) {
         pressureSensor.stop();
         if (restart) {
            pressureSensor.start();
         }
      }
   }

   public void restartGpsLocation(boolean restart) {
      if (gpsProvider != null) {
         gpsProvider.stop();
         if (restart) {
            gpsProvider.start();
         }
      }

   }

   /**
    * Only instance and storage are set here; the rest stays null until initApp, and both flags
    * start false.
    */
   @Override
   public final void onCreate() {
      super.onCreate();
      instance = this;
      storage = new StoragePaths(this);
      shuttingDown = false;
      activityReady = false;
   }

   /**
    * Status by priority: recording time, replay time, no provider, waiting for fix, cruising, then
    * circling versus waiting for movement.
    */
   public String getStatusText() {
      if (flightRecorder == null) {
         return "";
      } else if (flightRecorder.isLogging()) {
         return resourceText(R.string.recording_time)
                 + ": " + Helper.formatClockShort(flightRecorder.getRecordingSeconds());
      } else if (isReplaying()) {
         return resourceText(R.string.playing)
                 + ": " + Helper.formatClockShort(replayer.getElapsed());
      } else if (gpsProvider == null) {
         return resourceText(R.string.gps_unavailable);
      } else if (!gpsProvider.hasFix()) {
         return resourceText(R.string.waiting_gps);
      } else if (flightRecorder.isCruising()) {
         return resourceText(R.string.walking);
      } else {
         return flightRecorder.isThermal() ? resourceText(R.string.flying) : resourceText(R.string.waiting_movement);
      }
   }

   public void handleIntentData(Intent intent) {
      if (intent != null) {
         Uri data = intent.getData();
         if (data != null) {
            // The data is cleared so handling the same intent again, as initMainActivity may, does
            // not reopen the map.
            intent.setData(null);
            Intent mapsIntent = new Intent(this, MapsActivity.class);
            mapsIntent.setData(data);
            // started from the Application context, so it needs a task of its own
            mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent(this, mapsIntent);
         }

      }
   }

   /**
    * Order is required: settings load before display values are stored, localBroadcastManager
    * exists before reloadTrackList broadcasts, and currentFix is loaded before markReset uses it.
    */
   public void initApp(MainActivity activity) {
      shuttingDown = false;
      locationFix = new AltitudeSample();
      currentFix = new GeoPoint();
      emptyFix = new GeoPoint();
      startTime = System.currentTimeMillis();
      Settings2.init(activity);
      CrashReporter crashReporter = new CrashReporter();
      // From here on uncaught exceptions on any thread go to CrashReporter.
      Thread.setDefaultUncaughtExceptionHandler(crashReporter);
      uiHandler = new Handler();
      Settings.initDefaults();
      Settings2.loadSettings();
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      Settings2.screenWidth = metrics.widthPixels;
      Settings2.screenHeight = metrics.heightPixels;
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      Settings2.scaleFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displayMetrics);
      Settings2.playServicesAvailable = Helper.checkPlayServices(activity);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      appState = new DataCache();
      btDeviceManager = new DeviceEventBridge(this.gpsListener, this.pressureListener);
      copyAssets();
      // The stored flag makes the file install run at most once per installation.
      if (!Settings.isLegacyTracksCopied()) {
         installDemoFiles();
         Settings.setLegacyTracksCopied(true);
      }

      Helper.deleteRecursively(new File(storage.getTempDir()), false);
      replayer = null;
      // The last saved position seeds currentFix so the map and recorder start there before any
      // fix.
      Settings.loadLastLocation(currentFix);
      flightRecorder = new FlightTracker();
      trackList = new ArrayList<>();
      varioFilter = new VarioFilter();
      airspaceManager = new AirspaceManager();
      mapDataCache = new ZipTileLoader();
      mapRenderer = new ElevationSampler(mapDataCache);
      themeManager = new ScreenKeeper(activity);
      flightController = new RouteUpdater();
      terrainProfile = new TerrainProfile(Settings2.profileLengthKm);
      dataStore = new Ray();
      navigator = new FlightStatus();
      taskNavigator = new FlightStatus();
      flightRecorder.markReset(currentFix);
      Settings.loadGoal(navigator);
      Task.restore();
      Settings.loadLivetrackGoal(taskNavigator);
      mapRenderer.getElevation();
      reloadTrackList();
      // Missing permissions lead either to the background notice, whose count feeds
      // needsBackgroundPermission, or to the normal request; the battery check runs only with all
      // permissions granted.
      if (!PermissionChecker.hasAllPermissions(activity)) {
         if (needsBackgroundPermission()) {
            PermissionChecker.showBackgroundLocationNotice(activity);
            Settings.incrementBackgroundLocationNoticeCount();
         } else {
            PermissionChecker.requestMissingPermissions(activity);
         }
      } else {
         themeManager.checkBatteryOptimization(activity);
      }

      AppVersion.check();
      pilotRegistry = Settings2.enableLivetrack ? createPilotRegistry() : null;
      if (pilotRegistry != null) {
         pilotRegistry.start();
      }
      overlayManager = new OverlayManager();
      mapRenderer.fillProfile(terrainProfile);
      VarioSoundThread.startSounds(this);
      lastUpdateTime = 0L;
      boolean refreshTrackList = false;
      // One-time upgrade steps keyed on the previous version: below 57 the tile cache is cleared,
      // below 11 the map opacity is set to 100; either sends event 7 once.
      if (Settings2.previousVersionCode < 57) {
         mapDataCache.clearAll();
         refreshTrackList = true;
      }

      if (Settings2.previousVersionCode < 11) {
         Settings.getPrefs().edit().putString("simplified_map_opacity", String.valueOf(100)).commit();
         Settings2.simplifiedMapOpacity = 100;
         refreshTrackList = true;
      }

      if (refreshTrackList) {
         broadcastEvent(7);
      }

   }

   public void restartSensors(MainActivity activity, boolean connectDevice) {
      // GPS is restarted only when there is no provider or it has no fix; pressure only when no
      // sensor exists or it has stopped.
      if (gpsProvider == null || !gpsProvider.hasFix()) {
         startGpsLocation(activity);
      }

      if (pressureSensor == null || !pressureSensor.isRunning()) {
         startPressureSensor(activity);
      }

      if (connectDevice && Settings2.hasExternalDevice) {
         // A connection failure is logged and does not stop the rest of startup.
         try {
            BtDevice.connect(activity, Settings.getExternalDeviceAddress(),
                                   "",
                                   btDeviceManager, activity);
         } catch (Exception ex) {
            logException(ex);
         }
      }

   }

   public String getIgcDirectory() {
      // The folder is created on every call if missing, so callers can write to it at once.
      String path = this.storage.getInternalDir() + "/igc";
      (new File(path)).mkdirs();
      return path;
   }
}
