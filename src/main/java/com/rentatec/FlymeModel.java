package com.rentatec;

import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The recorder's firmware and hardware, for the HFRFW/HFRHW header lines of an uploaded log.
 */
public class FlymeModel {
    // the app's version name
    public static String getFirmwareVersion() {
        FlyMeApplication app = FlyMeApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // the phone the app runs on
    public static String getHardwareVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
