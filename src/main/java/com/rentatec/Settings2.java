package com.rentatec;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Settings2 {
    public static String igcKey;
    public static String serverUrl = "https://tracklog.example";
    public static String folderName = "/FlyMe";
    public static String appTag = "flyme";
    public static int sensorId;
    public static int protocolVersion;
    public static boolean fileOpen;
    public static boolean logging;
    public static boolean connected;
    public static long sampleIntervalMs = 300L;
    public static long minIntervalMs = 1L * 1000;
    public static long maxGapMs = 600L * 1000;
    public static int minTurns = 3;
    public static int timeoutSec = 30;
    public static int timeoutMs = 5000;
    public static boolean demoMode = false;
    public static boolean debugMode = false;
    public static boolean enableVibration = true;
    public static long burstMs = 10L * 1000;
    public static long startTime = 0;
    public static long longPressMs = 10L * 60L;
    public static boolean verbose = false;
    public static float sinkThreshold = -2.0f;
    public static int sampleSize = 10;
    public static boolean showAirspace = true;
    public static boolean showWaypoints;
    public static boolean showAltitude = true;
    public static boolean showSpeed = true;
    public static int maxPoints = 100;
    public static int lineWidth = 20;
    public static boolean nightMode;
    public static boolean debugLog;
    public static boolean keepScreenOn;
    public static boolean useCompass;
    public static boolean showTrack;
    public static boolean showGrid;
    public static boolean showLabels;
    public static boolean showTerrain;
    public static boolean showTimer;
    public static float altitudeOffset;

    public static int colorBackground = 0xFF000000;
    public static int colorClimb = 0xFF00CC00;
    public static int colorLift = 0xFF008800;
    public static int colorWarn = 0xFFFFFF00;
    public static int colorSink = 0xFFCC0000;
    public static int colorAlert = 0xFFFF6666;
    public static int colorDarkRed = 0xFF880000;
    public static int colorDarkBlue = 0xFF0000B0;
    public static int colorLightBlue = 0xFFAADAFD;
    public static int colorGray = 0xFF888888;
    public static int colorLightRed = 0xFFFF8080;
    public static int colorYellow = 0xFFFFFF00;
    public static int colorGrayBrown = 0xFFB29996;
    public static int colorDimGray = 0xFF696969;
    public static int colorLightGray = 0xFFAAAAAA;
    public static int strokeColor = 0xFFFFFFFF;
    public static int colorAccent = 0xFFFF8C00;
    public static int colorDefault = 0xFFFFFFFF;
    public static int colorRed = 0xFFFF0000;

    public static int variant = 1;
    public static float airspeed;
    public static int unitMode;
    public static float glideRatio;
    public static float scaledSpeed;

    public static boolean playing;
    public static long chunkSize = 2L;
    public static int tickCount;
    public static int flightMode;
    public static int altitudeMode;
    public static int sampleRate;

    public static boolean autoStart;
    public static boolean showVario;
    public static boolean useFilter;
    public static boolean useKalman;
    public static boolean useBarometer;
    public static boolean soundEnabled;
    public static boolean inFlight;
    public static int mapStyle;
    public static boolean wifiOnly;
    public static boolean trackFollow;
    public static float scaleFactor;
    public static int screenWidth;
    public static int pageSize;

    public static void init(Activity activity) {
        connected = false;
        sensorId = Settings.getVersionCode();
        protocolVersion = 0x020F;
        Settings.setVersionCode(protocolVersion);
        fileOpen = false;
        logging = false;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            igcKey = bundle.getString("IGCKEY64", null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Load persisted settings
    public static void loadSettings() {
        Format.loadUnits();
        playing = Settings.getGpsProvider() == 1;
        chunkSize = Settings.getRecordingInterval();
        variant = Settings.getRecordingLevel();
        flightMode = Settings.getVarioVolume();
        altitudeMode = Settings.getReplaySpeed();
        tickCount = Settings.getScreenOrientation();

        useFilter = Settings.isVarioStabilizer();
        useKalman = Settings.isVarioVeryStable();

        useBarometer = Settings.isVarioKalman();
        soundEnabled = Settings.isVarioQuietOnGround();

        showAirspace = Settings.isUseEgm96();
        autoStart = Settings.isRotatingMap();
        showWaypoints = Settings.isKeepScreenOn();
        nightMode = Settings.isFullScreen();
        debugLog = Settings.isEnableLivetrack();
        keepScreenOn = Settings.isEnableLivechat();
        airspeed = Settings.getGliderTrimSpeed();
        if (airspeed < 5.0f) airspeed = 5.0f;
        glideRatio = Settings.getGliderTrimSink();
        if (glideRatio < 0.1) glideRatio = 0.1f;
        scaledSpeed = airspeed * .27778f / glideRatio;

        useCompass = Settings.isOlcScoring();
        showTrack = Settings.isFaiAssistant();
        showGrid = Settings.isShowGlideLine();
        showLabels = Settings.isShowThermals();
        showTerrain = Settings.isShowCaptions();
        showTimer = Settings.isPopupThermalAssistant();
        altitudeOffset = Settings.getMap2Kmpw();

        sampleRate = Settings.getSimplifiedMapOpacity();

        mapStyle = Settings.getMapColors();
        wifiOnly = Settings.getExternalDevModel() != 0;
        trackFollow = Settings.isShowHintToggleMap();
    }
}
