/*
 * Turns device callbacks into app-wide effects: a connection result records the device and, by
 * device type code, raises the Settings2 externalBarometer and externalGps flags, and a link loss lowers them.
 * Both post matching location-provider restarts to the main thread. Fixes and altitude samples go
 * to the two ResultCallbacks, except while the app is replaying. A static flag and value keep the
 * geoid undulation of early fixes: it is recomputed on each fix until the flight recorder is
 * ready, and cleared again on every state change.
 */
package btdevice;

import android.os.Handler;

import com.rentatec.FlyMeApplication;
import com.rentatec.GeoidUndulation;
import com.rentatec.Settings;
import com.rentatec.Settings2;
import geo.AltitudeSample;
import geo.GeoPoint;
import geo.ResultCallback;

/**
 * Routes events from a BaseDevice into the rest of the app: ignores fixes and
 * altitude while replaying, caches the geoid undulation of the first fix, and
 * forwards data to the location callbacks and the UI.
 */
public class DeviceEventBridge implements DeviceListener
{
    /**
     * Set once a fix arrives while the flight recorder is ready; until then every fix recomputes
     * geoidUndulation. It is cleared on each state change, so a reconnect takes a fresh value.
     */
    private static boolean undulationSettled;
    public static int geoidUndulation;
	ResultCallback primaryListener;
	ResultCallback secondaryListener;
	
	public DeviceEventBridge(ResultCallback primaryListener_, ResultCallback secondaryListener_ )
	{
		primaryListener = primaryListener_;
		secondaryListener = secondaryListener_;
	}

    @Override
    public void onStateChanged(int state)
    {
        if (FlyMeApplication.isShuttingDown()) return;
        undulationSettled=false;
        FlyMeApplication.startBackgroundService();
        FlyMeApplication.broadcastEvent(21);
    }

    private static void applyFlags(final boolean gps, final boolean barometer) {
        if (barometer) Settings2.externalBarometer = true;
        if (gps) Settings2.externalGps = true;
        // The flags above change at once, but the restarts are posted to the main looper, so they
        // run on the main thread whatever thread delivered the event.
        new Handler(FlyMeApplication.getInstance().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (barometer) FlyMeApplication.getInstance().restartPressureSensor(false);
                if (gps) FlyMeApplication.getInstance().restartGpsLocation(false);
            }
        });

    }
	
	private static void clearFlags(final boolean gps, final boolean barometer) {

        // Unlike applyFlags, nothing is lowered or restarted while the app is shutting down.
        if (FlyMeApplication.isShuttingDown()) return;
		if (barometer) Settings2.externalBarometer = false;
		if (gps) Settings2.externalGps = false;
        new Handler(FlyMeApplication.getInstance().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (barometer) {
                    FlyMeApplication.getInstance().restartPressureSensor(true);
                    FlyMeApplication.varioFilter.createFilters();
                }
                if (gps) FlyMeApplication.getInstance().restartGpsLocation(true);
            }
        });

	}
	
    @Override
    public void onAltitude( float altitude,  float pressure, long time)
    {
        if (!FlyMeApplication.isReplaying())
        {
            AltitudeSample altitudeSample = new AltitudeSample(altitude,pressure);
            altitudeSample.time = time;
            secondaryListener.onResult(altitudeSample);
        }
    }

    @Override
    public void onConnectionResult( int deviceType,  String deviceAddress)
    {
        Settings.setExternalDeviceAddress(deviceAddress);
        Settings.setExternalDeviceModel(deviceType);

        // Types 20, 40 and 71 raise only the barometer side; 10, 30, 50, 60 and 70 raise both; any
        // other code stores the device but changes no flag. A BLE device reports 40, so its GPS
        // side is raised later, by onFix.
        switch (deviceType)
		{
		case 10:
			applyFlags(true, true);
			break;
		case 20:
			applyFlags(false, true);
			break;
		case 30:
			applyFlags(true, true);
			break;
		case 40:
			applyFlags(false, true);
			break;
		case 50:
		case 60:
		case 70:
			applyFlags(true, true);
			break;
		case 71:
			applyFlags(false, true);
			break;
		default:
			break;
		}

        FlyMeApplication.varioFilter.createFilters();
    }

    @Override
    public void onDisconnected()
    {
        Settings2.hasExternalDevice = false;
        Settings.setExternalDevModel(0x0);
        FlyMeApplication.broadcastEvent(22);
    }


    @Override
    public void onFix( float latitude,  float longitude,  short altitude, long time, int satellites)
    {
        if (!FlyMeApplication.isReplaying())
        {
            if (!undulationSettled) {
                geoidUndulation = GeoidUndulation.getUndulation(latitude, longitude);
                if (FlyMeApplication.flightRecorder.isReady()) undulationSettled = true;
            }
            // Only the first fix after externalGps was lowered calls applyFlags, because that call
            // sets externalGps to true.
            if (!Settings2.externalGps) applyFlags(true, false);

            GeoPoint geoPoint = new GeoPoint();
            geoPoint.lat = latitude;
            geoPoint.lon = longitude;
            geoPoint.altitude = altitude;
            geoPoint.time = time;
            primaryListener.onResult(geoPoint);
        }
    }

    @Override
    public void onLinkLost(int deviceType)
    {
        // Every listed type except 20 lowers both sides, so a type-40 link that raised only the
        // barometer side on connect loses both here.
        switch (deviceType)
		{
		case 10:
			clearFlags(true, true);
			break;
		case 20:
			clearFlags(false, true);
			break;
		case 30:
		case 40:
		case 50:
		case 60:
		case 70:
		case 71:
			clearFlags(true, true);
			break;
		default:
			break;
		}

        FlyMeApplication.varioFilter.createFilters();
    }
	
}
