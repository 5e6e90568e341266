/*
 * Reads and writes every app preference through the application's default SharedPreferences, with
 * a typed getter and its own fallback for each setting. putInt and putFloat store numbers as
 * strings, and getInt and getFloat parse them back, so a missing or unreadable number reads as 0
 * and each getter maps that to its default. initDefaults fills in missing keys, and every write
 * commits synchronously before returning.
 */
package com.rentatec;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import common.MarkupParser;
import geo.FlightStatus;
import geo.GeoPoint;

import java.util.HashSet;
import java.util.Set;

public class Settings
{
	public static int getLivetrackInterval()
	{
		// The stored value is in seconds and is returned in milliseconds; anything below 10,
		// including a missing key, gives 10000, and 30 gives 30000.
		int i = getInt("livetrack_interval");

		if (i < 10)
			return 10000;
		else
			return i*1000;
	}

	private static void putFloat( String id, float value )
	{
		// Floats go in as text, so 1.2f is stored as 1.2 and getFloat parses the string back.
		getPrefs().edit()
		.putString(id, String.valueOf(value))
		.commit();
	}

	public static boolean isLivetrackMovingOnly()
	{
		return getBoolean("livetrack_moving_only", false);
	}

	private static void putInt( String id, int value )
	{
		getPrefs().edit()
		.putString(id, String.valueOf(value))
		.commit();
	}

	public static int getLivetrackVisibility()
	{
		return getInt("livetrack_visibility");
	}

	private static void putString( String id, String s )
	{
		// A null value removes the key instead of storing it, so the matching getter then sees the
		// empty-string default.
		if (s == null)
			getPrefs().edit()
			.remove(id)
			.commit();
		else
			getPrefs().edit()
			.putString(id, s)
			.commit();
	}

	public static float getMap1Zoom()
	{
		// Zoom is kept in tenths as an integer: 125 reads back as 12.5, and 0 or a missing key
		// gives 12.
		int i = getInt("map1_zoom10");

		if (i != 0)
			return (float)i / 10;
		else
			return 12.0f;
	}

	private static void putBoolean( String id, boolean b )
	{
		getPrefs().edit()
		.putBoolean(id, b)
		.commit();
	}

	public static float getMap2Kmpw()
	{
		// Kept in tenths like the zoom; 0 or a missing key gives 20.
		int i = getInt("map2_kmpw");

		if (i != 0)
			return (float)i / 10;
		else
			return 20.0f;
	}

	public static void setSerid( String value )
	{
		putString("serid", value);
	}

	public static int getMapColors()
	{
		return getInt("map_colors");
	}

	public static void setShowHintToggleMap( boolean value )
	{
		putBoolean("show_hint_toggle_map", value);
	}

	public static String getUserPassword( String account )
	{
		// The account-specific key wins; the shared user.password key applies only when that one
		// is empty or missing.
		String s = getString("user.password." + account);
		if (s.isEmpty())
			s = getString("user.password");
		return s;
	}

	public static void setUserUsername( String account, String value )
	{
		putString("user.username." + account, value);
	}

	public static boolean isPopupThermalAssistant()
	{
		return getBoolean("popup_thermal_assistant", true);
	}

	public static void setVersionCode( int value )
	{
		putInt("versionCode", value);
	}

	private static String getString( String id )
	{
		// A missing key gives an empty string, which the string getters pass on unchanged.
		return getPrefs().getString(id, "");
	}

	public static void setWaypointFiles( Set files )
	{
		// Each name is followed by a newline, so {a.cup, b.wpt} is stored as a.cup, newline,
		// b.wpt, newline, in the set's iteration order; a name that contains a newline comes back
		// split in two.
		StringBuilder sb = new StringBuilder();

		for (Object o : files)
		{
			String s = (String)o;
			sb.append(s).append('\n');
		}

		putString("wpfiles", sb.toString());
	}

	private static boolean getBoolean( String id, boolean defValue )
	{
		return getPrefs().getBoolean(id, defValue);
	}

	private static float getFloat( String id )
	{
		float f = 0;

		String sval = getPrefs().getString(id, "");
		// An empty string and text that is not a float both yield 0 instead of an exception.
		try
		{
			if (sval.length() != 0)
				f = Float.parseFloat(sval);
		}
		catch (Exception e)
		{}

		return f;
	}

	public static int getInt( String id )
	{
		int i = 0;

		String sval = getPrefs().getString(id, "");
		// Missing or non-numeric text yields 0, which is why callers treat 0 as unset.
		try
		{
			if (sval.length() != 0)
				i = Integer.parseInt(sval);
		}
		catch (Exception e)
		{}

		return i;
	}

	public static int getRecordingInterval()
	{
		int i = getInt("recording_interval");

		if (i <= 0)
			i = 1;

		return i;
	}

	public static int getRecordingLevel()
	{
		int i = getInt("recording_level");

		if (i <= 0)
			i = 1;

		return i;
	}

	public static int getReplaySpeed()
	{
		int i = getInt("replay_speed");

		// Zero or missing gives 12 here while initDefaults writes 10, so 12 applies only before
		// the defaults exist or after a non-positive value is stored.
		if (i <= 0)
			i = 12;

		return i;
	}

	public static boolean isRotatingMap()
	{
		return getBoolean("rotating_map", false);
	}

	public static int getScreenOrientation()
	{
		return getInt("screen_orientation");
	}

	public static String getSerid()
	{
		return getString("serid");
	}

	public static boolean isShowCaptions()
	{
		return getBoolean("show_captions", true);
	}

	public static boolean isFaiAssistant()
	{
		return getBoolean("fai_assistant", false);
	}

	public static boolean isShowGlideLine()
	{
		return getBoolean("show_glide_line", true);
	}

	public static boolean isShowHintToggleMap()
	{
		return getBoolean("show_hint_toggle_map", true);
	}

	public static boolean isShowThermals()
	{
		return getBoolean("show_thermals", true);
	}

	public static int getSimplifiedMapOpacity()
	{
		return getInt("simplified_map_opacity");
	}

	public static boolean isUseEgm96()
	{
		return getBoolean("useEgm96", false);
	}

	public static String getUserUsername( String account )
	{
		String s = getString("user.username." + account);
		if (s.isEmpty())
			s = getString("user.username");
		return s;
	}

	public static String getActiveTask()
	{
		return getString("active_task");
	}

	public static boolean isVarioKalman()
	{
		return getBoolean("vario_kalman", false);
	}

	public static Set getAirspaceFiles()
	{
		Set files = new HashSet();

		String sval = getString("airspacefiles");
		if (sval != null)
		{
			// split drops the trailing empty piece, and an empty string yields one empty piece,
			// which the isEmpty check skips and so gives an empty set.
			for (String s : sval.split("\n"))
			{
				if (!s.isEmpty())
					files.add(s);
			}
		}

		return files;
	}

	public static boolean isVarioQuietOnGround()
	{
		return getBoolean("vario_quiet_on_ground", true);
	}

	public static int getBackgroundLocationNoticeCount()
	{
		return getInt("backgroundLocationNoticeCount");
	}

	public static boolean isVarioStabilizer()
	{
		return getBoolean("vario_stabilizer", false);
	}

	public static String getCivlId()
	{
		return getString("civlid");
	}

	public static boolean isVarioVeryStable()
	{
		return getBoolean("vario_very_stable", false);
	}

	public static String getEmailTo()
	{
		String s = getString("email_to");

		if (s == null || s.isEmpty())
		{
			s = getUserUsername("rentatec");
			if (s != null && s.indexOf('@') == -1)
				s = null;
		}

		return s;
	}

	public static int getVarioVolume()
	{
		return getInt("vario_volume");
	}

	public static boolean isEnableLivechat()
	{
		return getBoolean("enable_livechat", false);
	}

	public static int getVersionCode()
	{
		return getInt("versionCode");
	}

	public static boolean isEnableLivetrack()
	{
		return getBoolean("enable_livetrack", false);
	}

	public static Set getWaypointFiles()
	{
		Set files = new HashSet();
		String sval = getString("wpfiles");

		if (sval != null)
		{
			for (String s : sval.split("\n"))
			{
				if (!s.isEmpty())
					files.add(s);
			}
		}

		return files;
	}

	public static boolean isOlcScoring()
	{
		return getBoolean("olc_scoring", false);
	}

	public static void incrementBackgroundLocationNoticeCount()
	{
		// A missing count reads as 0, so the first call stores 1.
		putInt("backgroundLocationNoticeCount", getBackgroundLocationNoticeCount()+1);
	}

	public static boolean isExportIgc()
	{
		return getBoolean("export_igc", false);
	}

	public static void initDefaults()
	{
		// Each key is written only when absent, so values the user has changed survive, and each
		// write commits on its own. Some stored defaults differ from the getters' fallbacks:
		// vario_kalman is written as true while isVarioKalman falls back to false. This must
		// therefore run before those getters for these defaults to apply.
		SharedPreferences p = getPrefs();

		if (!p.contains("recording_level"))
			putInt("recording_level", 1);
		if (!p.contains("recording_interval"))
			putInt("recording_interval", 2);
		if (!p.contains("vario_volume"))
			putInt("vario_volume", 50);
		if (!p.contains("gps_provider"))
			putInt("gps_provider", 0);
		if (!p.contains("replay_speed"))
			putInt("replay_speed", 10);
		if (!p.contains("screen_orientation"))
			putInt("screen_orientation", 0);
		if (!p.contains("layout_dir"))
			putString("layout_dir", "default");
		if (!p.contains("export_igc"))
			putBoolean("export_igc", false);
		if (!p.contains("vario_stabilizer"))
			putBoolean("vario_stabilizer", true);
		if (!p.contains("vario_very_stable"))
			putBoolean("vario_very_stable", false);
		if (!p.contains("vario_kalman"))
			putBoolean("vario_kalman", true);
		if (!p.contains("vario_quiet_on_ground"))
			putBoolean("vario_quiet_on_ground", true);
		if (!p.contains("useEgm96"))
			putBoolean("useEgm96", true);
		if (!p.contains("rotating_map"))
			putBoolean("rotating_map", false);
		if (!p.contains("keep_screen_on"))
			putBoolean("keep_screen_on", true);
		if (!p.contains("full_screen"))
			putBoolean("full_screen", false);
		if (!p.contains("simplified_map_opacity"))
			putInt("simplified_map_opacity", 100);
		if (!p.contains("google_map_type"))
			putInt("google_map_type", 0);
		if (!p.contains("glider_trim_speed"))
			putInt("glider_trim_speed", 37);
		// Stored through putFloat as the text 1.2 and read back by getGliderTrimSink.
		if (!p.contains("glider_trim_sink"))
			putFloat("glider_trim_sink", 1.2f);
		if (!p.contains("olc_scoring"))
			putBoolean("olc_scoring", true);
		if (!p.contains("fai_assistant"))
			putBoolean("fai_assistant", true);
		if (!p.contains("show_glide_line"))
			putBoolean("show_glide_line", true);
		if (!p.contains("show_captions"))
			putBoolean("show_captions", true);
		if (!p.contains("popup_thermal_assistant"))
			putBoolean("popup_thermal_assistant", true);
		if (!p.contains("unit_distance"))
			putInt("unit_distance", 0);
		if (!p.contains("unit_altitude"))
			putInt("unit_altitude", 0);
		if (!p.contains("unit_speed"))
			putInt("unit_speed", 0);
		if (!p.contains("unit_vario"))
			putInt("unit_vario", 0);
		if (!p.contains("show_thermals"))
			putBoolean("show_thermals", true);
		if (!p.contains("livetrack_visibility"))
			putInt("livetrack_visibility", 0);
		// 10 seconds, which getLivetrackInterval turns into 10000 ms.
		if (!p.contains("livetrack_interval"))
			putInt("livetrack_interval", 10);
		if (!p.contains("livetrack_moving_only"))
			putBoolean("livetrack_moving_only", false);
		if (!p.contains("enable_livechat"))
			putBoolean("enable_livechat", true);
		if (!p.contains("map_colors"))
			putInt("map_colors", 6);
		if (!p.contains("show_hint_toggle_map"))
			putBoolean("show_hint_toggle_map", true);
	}

	public static String getLastServer()
	{
		// The account server chosen last; null when none was stored, so the caller uses its own.
		String s = getString("last_server");
		return s.isEmpty() ? null : s;
	}

	public static String getExternalDeviceAddress()
	{
		return getString("external_device_address");
	}

	public static SharedPreferences getPrefs()
	{
		// Looked up on each call from the application instance, so callers need no Activity
		// context.
		return PreferenceManager.getDefaultSharedPreferences(FlyMeApplication.getInstance());
	}

	public static int getExternalDevModel()
	{
		return getInt("external_devmodel");
	}

	public static void setActiveTask( String value )
	{
		putString("active_task", value);
	}

	public static void setAirspaceFiles( Set files )
	{
		StringBuilder sb = new StringBuilder();

		for (Object o : files)
		{
			String s = (String)o;
			sb.append(s).append('\n');
		}

		putString("airspacefiles", sb.toString());
	}

	public static void setEmailTo( String value )
	{
		putString("email_to", value);
	}

	public static void setExternalDeviceAddress( String value )
	{
		putString("external_device_address", value);
	}

	public static String getFmid()
	{
		return getString("fmid");
	}

	public static String getFullName()
	{
		return getString("full_name");
	}

	public static boolean isFullScreen()
	{
		return getBoolean("full_screen", false);
	}

	public static int getUserGType()
	{
		return getInt("user.gtype");
	}

	public static void setExternalDeviceModel( int value )
	{
		putInt("external_device_model", value);
	}

	public static String getGliderModel()
	{
		return getString("glider_model");
	}

	public static void setExternalDevModel( int value )
	{
		putInt("external_devmodel", value);
	}

	public static float getGliderTrimSink()
	{
		return getFloat("glider_trim_sink");
	}

	public static void setFmid( String value )
	{
		putString("fmid", value);
	}

	public static int getGliderTrimSpeed()
	{
		return getInt("glider_trim_speed");
	}

	public static void setUserGType( int value )
	{
		putInt("user.gtype", value);
	}

	public static void loadGoal( FlightStatus status )
	{
		String sval = getString("goal");

		// active is set only when parse returns true; a failed parse leaves active as it was.
		if (status.parse(sval))
			status.active = true;
	}

	public static void setGliderModel( String value )
	{
		putString("glider_model", value);
	}

	public static int getGoogleMapType()
	{
		return getInt("google_map_type");
	}

	public static void saveGoal( FlightStatus status )
	{
		String sval = null;
		// An inactive goal leaves sval null, which putString turns into removing the goal key.
		if (status.active)
			sval = status.serialize();
		putString("goal", sval);
	}

	public static int getGpsProvider()
	{
		return getInt("gps_provider");
	}

	public static void saveLastLocation( GeoPoint location )
	{
		// A location whose latitude or longitude is exactly 0 is not saved, so the previous entry
		// stays; otherwise it is stored as lat|lon|alt for loadLastLocation to split.
		if ((location.lat != 0) && (location.lon != 0))
			putString("last_location", location.lat + "|" + location.lon + "|" + location.altitude);
	}

	public static boolean isKeepScreenOn()
	{
		return getBoolean("keep_screen_on", true);
	}

	public static void setLegacyTracksCopied( boolean b )
	{
		putBoolean("legacyTracksCopied", b);
	}

	public static void loadLastLocation( GeoPoint location )
	{
		String sval = getString("last_location");

		// With nothing saved, this fixed lat|lon|alt string is parsed as if it had been stored.
		if (sval == null || sval.isEmpty())
			sval = "45.95|13.7|300";

		// split takes a regular expression, so the pipe is escaped; an unescaped | would split
		// between every character.
		String[] parts = sval.split("\\|");

		location.lat = Helper.parseFloatSafe(parts[0]);
		location.lon = Helper.parseFloatSafe(parts[1]);
		location.altitude = MarkupParser.parseLeadingInt(parts[2]);
		// time is reset to 0 because the saved text carries no timestamp.
		location.time = 0;
	}

	public static void saveLivetrackGoal( FlightStatus status )
	{
		String sval = null;
		if (status.active)
			sval = status.lat + "|" + status.lon + "|" + status.altitude + "|" + status.radius + "|" + status.name + "|" + status.targetId;
		putString("livetrackGoal", sval);
	}

	public static String getLayoutDir()
	{
		return getString("layout_dir");
	}

	public static void setMap1Zoom( float value )
	{
		// Rounds to the nearest tenth, so 12.46 is stored as 125.
		putInt("map1_zoom10", Math.round(value * 10));
	}

	public static boolean isLegacyTracksCopied()
	{
		return getBoolean("legacyTracksCopied", false);
	}

	public static void setMap2Kmpw( float value )
	{
		// Truncates instead of rounding, so 2.57 is stored as 25 and reads back as 2.5.
		putInt("map2_kmpw", (int)(value * 10));
	}

	public static void loadLivetrackGoal( FlightStatus status )
	{
		String sval = getString("livetrackGoal");
		String[] parts = null;
		if (sval != null)
			parts = sval.split("\\|");

		if (parts != null)
		{
			// A missing key gives an empty string, which splits to one piece and is ignored; set
			// receives the name before the radius, the reverse of their stored order.
			if (parts.length >= 5)
				status.set(Helper.parseFloatSafe(parts[0]), Helper.parseFloatSafe(parts[1]), MarkupParser.parseLeadingInt(parts[2]), parts[4], MarkupParser.parseLeadingInt(parts[3]));
			// the buddy's pilot id, by which the registry finds the buddy again
			if (parts.length >= 6)
				status.targetId = MarkupParser.parseLeadingInt(parts[5]);
		}
	}

	public static void setUserPassword( String account, String value )
	{
		// Always writes the account-specific key; the shared user.password fallback read by
		// getUserPassword is not written here.
		putString("user.password." + account, value);
	}
}
