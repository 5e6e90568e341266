/*
 * Holds app-wide configuration as public static fields that other code reads directly: fixed
 * defaults for timing, limits and display colours, plus values copied from persistent Settings.
 * `init`, given an Activity, records the stored previous version code, writes the current one, and
 * reads the IGCKEY64 string from the application's manifest metadata. loadSettings refreshes
 * Format's unit tables, then copies each stored preference into its field, clamping glider trim
 * speed and sink and deriving the glide ratio from them. Fields that neither method sets keep
 * their declared defaults until other code assigns them.
 */
package com.rentatec;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Settings2 {
    /**
     * Stays null when the manifest metadata has no IGCKEY64 entry.
     */
    public static String igcKey;
    public static String serverUrl = "https://tracklog.example";
    public static String folderName = "/FlyMe";
    public static String appTag = "flyme";
    public static int previousVersionCode;
    public static int versionCode;
    public static boolean externalBarometer;
    public static boolean externalGps;
    public static boolean thermalPopupRequested;
    public static long sampleIntervalMs = 300L;
    /**
     * Evaluates to 1000 ms.
     */
    public static long minIntervalMs = 1L * 1000;
    /**
     * Evaluates to 600000 ms, which is 10 minutes.
     */
    public static long maxGapMs = 600L * 1000;
    public static int minTurns = 3;
    public static int timeoutSec = 30;
    public static int timeoutMs = 5000;
    public static boolean demoMode = false;
    public static boolean debugMode = false;
    public static boolean enableVibration = true;
    /**
     * Evaluates to 10000 ms.
     */
    public static long burstMs = 10L * 1000;
    public static long startTime = 0;
    /**
     * Evaluates to 600.
     */
    public static long longPressMs = 10L * 60L;
    public static boolean verbose = false;
    public static float sinkThreshold = -2.0f;
    public static int zoomedInLevel = 10;
    public static boolean useEgm96 = true;
    public static boolean keepScreenOn;
    public static boolean showAltitude = true;
    public static boolean playServicesAvailable = true;
    public static int maxPoints = 100;
    public static int profileLengthKm = 20;
    public static boolean fullScreen;
    public static boolean enableLivetrack;
    public static boolean enableLivechat;
    public static boolean olcScoring;
    public static boolean faiAssistant;
    public static boolean showGlideLine;
    public static boolean showThermals;
    public static boolean showCaptions;
    public static boolean popupThermalAssistant;
    public static float thermalViewMetres;

    /**
     * Packed ARGB colour ints; a leading 0xFF byte means fully opaque.
     */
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

    public static int recordingLevel = 1;
    public static float airspeed;
    public static int screenWidth;
    public static float trimSink;
    public static float glideRatio;

    public static boolean useFusedProvider;
    /**
     * Keeps this default only until loadSettings replaces it with the stored value.
     */
    public static long recordingInterval = 2L;
    public static int screenOrientation;
    public static int varioVolume;
    public static int replaySpeed;
    public static int simplifiedMapOpacity;

    public static boolean rotatingMap;
    public static boolean showVario;
    public static boolean varioStabilizer;
    public static boolean varioVeryStable;
    public static boolean varioKalman;
    public static boolean varioQuietOnGround;
    public static boolean inFlight;
    public static int mapColors;
    public static boolean hasExternalDevice;
    public static boolean showHintToggleMap;
    public static float scaleFactor;
    public static int screenHeight;
    public static int batteryOptStatus;

    public static void init(Activity activity) {
        thermalPopupRequested = false;
        // The stored code must be read before it is overwritten; otherwise previousVersionCode
        // would always equal versionCode.
        previousVersionCode = Settings.getVersionCode();
        // Fixed in code, so every call stores the same value.
        versionCode = 0x020F;
        Settings.setVersionCode(versionCode);
        externalBarometer = false;
        externalGps = false;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            igcKey = bundle.getString("IGCKEY64", null);
        } catch (PackageManager.NameNotFoundException e) {
            // On this exception, igcKey keeps whatever value it held before.
            e.printStackTrace();
        }
    }

    // Load persisted settings
    public static void loadSettings() {
        // Units are reloaded first, so the Format labels match the settings loaded below.
        Format.loadUnits();
        // True only when the stored provider id is exactly 1.
        useFusedProvider = Settings.getGpsProvider() == 1;
        recordingInterval = Settings.getRecordingInterval();
        recordingLevel = Settings.getRecordingLevel();
        varioVolume = Settings.getVarioVolume();
        replaySpeed = Settings.getReplaySpeed();
        screenOrientation = Settings.getScreenOrientation();

        varioStabilizer = Settings.isVarioStabilizer();
        varioVeryStable = Settings.isVarioVeryStable();

        varioKalman = Settings.isVarioKalman();
        varioQuietOnGround = Settings.isVarioQuietOnGround();

        useEgm96 = Settings.isUseEgm96();
        rotatingMap = Settings.isRotatingMap();
        keepScreenOn = Settings.isKeepScreenOn();
        fullScreen = Settings.isFullScreen();
        enableLivetrack = Settings.isEnableLivetrack();
        enableLivechat = Settings.isEnableLivechat();
        airspeed = Settings.getGliderTrimSpeed();
        // Clamped to at least 5 so that the glide ratio stays bounded.
        if (airspeed < 5.0f) airspeed = 5.0f;
        trimSink = Settings.getGliderTrimSink();
        // Clamped so the division below never uses zero or a negative sink.
        if (trimSink < 0.1) trimSink = 0.1f;
        // 0.27778 converts km/h to m/s, and dividing by sink in m/s gives distance per height,
        // e.g. 36 km/h at 1.0 m/s gives 10.
        glideRatio = airspeed * .27778f / trimSink;

        olcScoring = Settings.isOlcScoring();
        faiAssistant = Settings.isFaiAssistant();
        showGlideLine = Settings.isShowGlideLine();
        showThermals = Settings.isShowThermals();
        showCaptions = Settings.isShowCaptions();
        popupThermalAssistant = Settings.isPopupThermalAssistant();
        thermalViewMetres = Settings.getMap2Kmpw();

        simplifiedMapOpacity = Settings.getSimplifiedMapOpacity();

        mapColors = Settings.getMapColors();
        // Any nonzero stored model counts as an external device.
        hasExternalDevice = Settings.getExternalDevModel() != 0;
        showHintToggleMap = Settings.isShowHintToggleMap();
    }
}
