/*
 * Keeps the device awake and shown over the lock screen, and prompts the user when battery
 * optimization applies to the app. The constructor creates and acquires a static wake lock that
 * setScreenLock later acquires or releases. An instance must therefore be built before
 * setScreenLock or releaseScreenLock is called. Both of those methods also change the activity's
 * window flags.
 */
package com.rentatec;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.rentatec.flyme.R;

public class ScreenKeeper
{
	private static PowerManager.WakeLock wakeLock;
	
	public ScreenKeeper( Activity act )
	{
		android.app.KeyguardManager km = (KeyguardManager) FlyMeApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard stays disabled through this lock; no shown code re-enables it.
		android.app.KeyguardManager.KeyguardLock keyguard = km.newKeyguardLock("FlyMe4::MyKeyguardLock");
		keyguard.disableKeyguard();

		PowerManager pm = (PowerManager) FlyMeApplication.getInstance().getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen lit, ACQUIRE_CAUSES_WAKEUP turns it on when acquired,
		// and ON_AFTER_RELEASE keeps it on briefly after release; the static field is shared by
		// all instances, so a lock that an earlier instance still holds is released first.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FlyMe4::MyWakeLock");
		wakeLock.acquire();
	}

	// 1 = ignoring battery optimizations, -1 = optimized, 0 = not applicable below API 23
	public static int getBatteryOptStatus( Activity act )
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			PowerManager powerManager = (PowerManager) FlyMeApplication.getInstance().getSystemService(Context.POWER_SERVICE);
			
			if (powerManager.isIgnoringBatteryOptimizations(act.getPackageName()))
				return 1;
			else
				return -1;
		}
		else
			return 0;
	}

	private void applyWindowFlags( Activity act, boolean enable )
	{
		if (Build.VERSION.SDK_INT >= 27)
			act.setShowWhenLocked(enable);

		// Passing the same value as flags and mask sets these three bits and leaves every other
		// window flag as it was.
		if (enable)
			act.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,

					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		else
		{
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}

	public void checkBatteryOptimization( final Activity activity )
	{
		// Only the optimized status -1 shows the dialog; 0 below API 23 and 1 when exempt show
		// nothing.
		if (getBatteryOptStatus(activity) == -1)
			showBatterySettingsDialog(activity);
	}

	public void showBatterySettingsDialog( final Activity activity )
	{
		new AlertDialog.Builder(activity)
		.setTitle(R.string.need_batery_settings_title)
		.setMessage(R.string.need_batery_settings)
		.setPositiveButton(R.string.battery_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// The listener given with the battery_settings string passes the captured activity
				// on; the cancel string has no listener.
				FlyMeApplication.getInstance().requestBatteryExemption(activity);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}

	public void releaseScreenLock( Activity act )
	{
		setScreenLock(act, false);
	}

	public void setScreenLock( Activity activity, boolean enable )
	{
		if (enable)
		{
			// The isHeld checks keep acquire and release from stacking, so repeated calls with the
			// same value leave the lock unchanged.
			if (!wakeLock.isHeld())
				wakeLock.acquire();
		}
		else
		{
			if (wakeLock.isHeld())
				wakeLock.release();
		}

		applyWindowFlags(activity, enable);
	}
}
