package btdevice;

import android.util.Log;

/** Debug trace of the device protocol. */
public class DebugLog {
    public static void log(String message) {
        Log.d("btdevice", message);
    }
}
