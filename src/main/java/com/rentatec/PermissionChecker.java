/*
 * Static helpers that check and request Android runtime permissions for location, notifications
 * and Bluetooth. findMissingPermissions builds the list that requestMissingPermissions,
 * requestLocationPermissions and showBackgroundLocationNotice act on, while hasAllPermissions
 * checks its own fixed list. Below API 23 every check reports granted and nothing is requested.
 * Location requests use code 99123 and Bluetooth requests 99124, so the activity's result callback
 * can tell them apart; each request answers later through that callback, not through the return
 * value.
 */
package com.rentatec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.rentatec.flyme.R;

import java.util.ArrayList;

public class PermissionChecker {

    /**
     * Appends the permission only on API 23 and up when it is not yet granted; the list is not
     * checked for duplicates.
     */
    private static void addIfMissing(Activity a, String permission, ArrayList<String> missing) {
        if (Build.VERSION.SDK_INT >= 23)
            if (a.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
    }

    private static ArrayList<String> findMissingPermissions(Activity a) {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 23)
            return missing;

        // Fine and coarse location are checked first because the background check below depends on
        // them.
        addIfMissing(a, Manifest.permission.ACCESS_FINE_LOCATION, missing);
        addIfMissing(a, Manifest.permission.ACCESS_COARSE_LOCATION, missing);

        // Taken before notifications are added, so a missing notification permission does not hold
        // back the background location request.
        boolean foregroundOk = missing.size() == 0;

        // On API 30 and up background location is listed only once both foreground permissions are
        // granted; on API 29 it is listed together with them.
        if (Build.VERSION.SDK_INT >= 29) {
            if (Build.VERSION.SDK_INT >= 33) {
                addIfMissing(a, Manifest.permission.POST_NOTIFICATIONS, missing);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                if (foregroundOk) {
                    addIfMissing(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION, missing);
                }
            } else {
                addIfMissing(a, Manifest.permission.ACCESS_BACKGROUND_LOCATION, missing);
            }
        }


        return missing;
    }

    /**
     * Unlike findMissingPermissions, background location is always required on API 29 and up, so
     * this stays false until foreground, background and (on 33+) notification permissions are all
     * granted.
     */
    public static boolean hasAllPermissions(Activity a) {
        if (Build.VERSION.SDK_INT < 23)
            return true;

        ArrayList<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= 29) {
            needed.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (Build.VERSION.SDK_INT >= 33)
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }



        // Check that all permissions allowed
        for (String s : needed) {
            if (a.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }


    /**
     * True only when both fine and coarse location are granted; background and notification
     * permissions are not considered.
     */
    public static boolean hasLocationPermission(Activity a) {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return
                a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The dialog and button are ignored; choosing the button just requests whatever is still
     * missing.
     */
    private static void onSettingsChosen(Activity a,DialogInterface dialog,int whichButton)
    {
        if (Build.VERSION.SDK_INT < 23)
            return;
        requestMissingPermissions(a);
    }

    /**
     * Opens the system details screen for this application's package in a new task that is kept
     * out of history and the recents list.
     */
    private static void openAppSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + FlyMeApplication.getInstance().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }

    public static void requestLocationPermissions(Activity a) {
        ArrayList<String> needed = new ArrayList<>();
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= 29) {
            needed.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Nothing happens when every permission from findMissingPermissions is already granted.
        ArrayList<String> missing = findMissingPermissions(a);

        if (missing.size() == 0)
            return;

        // On API 29 and up the user is sent to the settings screen instead of a system prompt.
        if (Build.VERSION.SDK_INT >=29) {
            openAppSettings(a);
            return;
        }


        if (Build.VERSION.SDK_INT >= 23)
            a.requestPermissions(missing.toArray(new String[0]), 99123);
    }

    /**
     * Only for API 30 and up, where background location has to be asked for on its own.
     */
    public static void requestBackgroundLocation(Activity a) {

        if (Build.VERSION.SDK_INT<30)
            return;

        // Background location is only asked for once fine location is granted
        if (a.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            return;

        // Requested only if not yet granted, so repeated calls do not prompt again after a grant.
        if (a.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

            a.requestPermissions(
                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    99123
            );
        }
    }
    /**
     * Bluetooth scan and connect permissions exist from API 31; below that this returns true.
     */
    public static boolean checkBluetoothPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<String> needed = new ArrayList<>();
            addIfMissing(activity, Manifest.permission.BLUETOOTH_SCAN, needed);
            addIfMissing(activity, Manifest.permission.BLUETOOTH_CONNECT, needed);
            if (!needed.isEmpty()) {
                // The rationale check is false both before the first request and after the user
                // chose not to be asked again; in that case a dialog offering the settings screen
                // is shown as well.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.bt_permission_title)
                            .setMessage(R.string.bt_permission_message)
                            .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A package URI for this activity's package, which the details
                                    // settings screen needs.
                                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
                // The request is made whether or not the dialog was shown, and false tells the
                // caller to wait for the callback.
                activity.requestPermissions(needed.toArray(new String[0]), 99124);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when nothing is missing; otherwise starts a request with code 99123 and returns
     * false.
     */
    public static boolean requestMissingPermissions(Activity a) {
        ArrayList<String> missing = findMissingPermissions(a);
        if (missing.size() > 0) {
            if (Build.VERSION.SDK_INT >= 23)
                a.requestPermissions(missing.toArray(new String[0]), 99123);
            return false;
        }
        return true;
    }

    /**
     * Shows the notice only while something is still missing; its OK button leads to
     * requestMissingPermissions.
     */
    public static void showBackgroundLocationNotice(Activity a) {

        ArrayList<String> missing = findMissingPermissions(a);
        if (missing.size() == 0)
            return;

        new AlertDialog.Builder(a)
                .setTitle(R.string.background_location_notice_tit)
                .setMessage(R.string.background_location_notice_text)
                .setNeutralButton(R.string.ok, (dialogInterface, i) ->
                        onSettingsChosen(a,dialogInterface,i)
                )
                .create()
                .show();
    }

}
