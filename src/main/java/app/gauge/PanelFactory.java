/*
 * Maps item type names, from layouts and from the edit dialog, to InfoField instances. Most plain
 * values become a SimplePanel given a method reference to one of the private getters below. That
 * panel also gets a localized label, a unit and a sample text, which the layout code measures, for
 * example in ArcGauge. The getters read live values from FlyMeApplication each time a field asks
 * for its text. The other types have their own field classes. An unknown name yields a
 * LongPressField rather than null.
 */
package app.gauge;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;
import com.rentatec.Format;
import com.rentatec.flyme.R;

import geo.FlightStatus;

import views.LivePanel;

public class PanelFactory {

    private static String getGroundText() {
        return getRawGroundText();
    }

    private static String getRawGroundText() {
        int elevation = FlyMeApplication.getTerrainElevation();
        // A terrain elevation of -1 means no value is known, and it is shown as "-".
        return elevation != -1 ? Format.formatAltitude(elevation) : "-";
    }

    private static String getSpeedText() {
        return Format.formatSpeed(FlyMeApplication.flightRecorder.getLastSpeed());
    }

    private static String getAltitudeText() {
        int alt = FlyMeApplication.currentFix.altitude;
        return Format.formatAltitude(alt);
    }

    private static String getAvgSpeedText() {
        return Format.formatSpeed(FlyMeApplication.flightRecorder.getStats().getAverageSpeed());
    }

    private static String getTimeText() {
        return Helper.currentTime();
    }

    private static String getRecordingTimeText() {
        // Recording takes precedence over replay; when neither is active the text is "-".
        if (FlyMeApplication.isRecording()) {
            return Helper.formatClockShort(FlyMeApplication.flightRecorder.currentFlightSeconds());
        } else if (FlyMeApplication.isReplaying()) {
            return Helper.formatClockShort(FlyMeApplication.replayer.getElapsed());
        }
        return "-";
    }

    private static String getAltOverGoalText() {
        return getAltOverGoalValue();
    }

    /**
     * Zero and above get an explicit '+', for example 250 becomes "+" followed by the formatted
     * 250. Values at or below -9999 show the fixed text "-9999", and an inactive navigator gives
     * "-". AltOverGoalPanel colors all three by their first character.
     */
    private static String getAltOverGoalValue() {
        FlightStatus status = FlyMeApplication.navigator;
        if (status.active) {
            int altitude = status.getAltOverGoal();
            if (altitude >= 0) {
                return "+" + Format.formatAltitude(altitude);
            } else if (altitude > -9999) {
                return Format.formatAltitude(altitude);
            } else {
                return "-9999";
            }
        } else {
            return "-";
        }
    }

    private static String getAglText() {
        return getAglValue();
    }

    /**
     * Height above ground is the fix altitude minus the terrain elevation, clamped at zero: an
     * altitude of 800 over terrain at 850 shows 0.
     */
    private static String getAglValue() {
        String agl;
        int groundElevation = FlyMeApplication.getTerrainElevation();
        if (groundElevation != -1) {
            int height = FlyMeApplication.currentFix.altitude - groundElevation;
            if (height < 0) {
                height = 0;
            }
            agl = Format.formatAltitude(height);
        } else {
            agl = "-";
        }
        return agl;
    }

    private static String getDescentText() {
        int descent = FlyMeApplication.flightRecorder.getStats().getDowns();
        return Format.formatAltitude(descent);
    }

    private static String getAscentText() {
        int ascent = FlyMeApplication.flightRecorder.getStats().getUps();
        // Ascent is always prefixed with '+', while descent is passed to formatAltitude unchanged.
        return "+" + Format.formatAltitude(ascent);
    }

    private static String getWalkingDistanceText() {
        return Format.formatDistance(FlyMeApplication.flightRecorder.getStats().getDistance(1));
    }

    private static String getHeadingText() {
        return String.valueOf(FlyMeApplication.flightRecorder.getHeading());
    }

    private static String getTurningText() {
        return Format.formatValue(FlyMeApplication.flightRecorder.getTurnRate());
    }

    /**
     * livePanel may be null, which is how InfoboxEditDialog builds fields only to read their
     * labels. Every case returns a new instance, so callers never share fields.
     */
    public static InfoField create(LivePanel livePanel, String type) {
        switch (type) {
            case "vario":
                return new SignedValuePanel(livePanel, type, FlyMeApplication.resourceText(R.string.vario), Format.getVarioUnit());
            case "altitude":
                return new SimplePanel(livePanel, type, PanelFactory::getAltitudeText, FlyMeApplication.resourceText(R.string.altitude), Format.getAltitudeUnit(), "8888");
            case "speed":
                return new SimplePanel(livePanel, type, PanelFactory::getSpeedText, FlyMeApplication.resourceText(R.string.speed), Format.getSpeedUnit(), "888");
            case "wind":
                return new WindPanel(livePanel, type);
            case "terrain_profile":
                return new TerrainProfilePanel(livePanel, type);
            case "ascent":
                return new SimplePanel(livePanel, type, PanelFactory::getAscentText, FlyMeApplication.resourceText(R.string.ascent), Format.getAltitudeUnit(), "+8888");
            case "time":
                // Clock values pass a null unit, and "00:00" is their sample text.
                return new SimplePanel(livePanel, type, PanelFactory::getTimeText, FlyMeApplication.resourceText(R.string.time), null, "00:00");
            case "recording_time":
                return new SimplePanel(livePanel, type, PanelFactory::getRecordingTimeText, FlyMeApplication.resourceText(R.string.recording_time), null, "00:00");
            case "ground":
                return new SimplePanel(livePanel, type, PanelFactory::getGroundText, FlyMeApplication.resourceText(R.string.ground_elev), Format.getAltitudeUnit(), "8888");
            case "time_to_goal":
                return new TimeToGoalPanel(livePanel, type);
            case "competition_info":
                return new CompetitionInfoField(livePanel, type);
            case "agl":
                return new SimplePanel(livePanel, type, PanelFactory::getAglText, FlyMeApplication.resourceText(R.string.agl), Format.getAltitudeUnit(), "8888");
            case "descent":
                return new SimplePanel(livePanel, type, PanelFactory::getDescentText, FlyMeApplication.resourceText(R.string.descent), Format.getAltitudeUnit(), "-8888");
            case "alt_over_goal":
                // The widest sample, "-88888", leaves room for the sign and for the "-9999" floor
                // text.
                return new AltOverGoalPanel(livePanel, type, PanelFactory::getAltOverGoalText, FlyMeApplication.resourceText(R.string.alt_over_goal), Format.getAltitudeUnit(), "-88888");
            case "glide_to_goal":
                return new GlideToGoalField(livePanel, type);
            case "thermal_assistant":
                // The thermal assistant and airspace fields are built without the type name.
                return new ThermalAssistant(livePanel);
            case "glide_to_goal_combined":
                return new GoalDistanceField(livePanel, type);
            case "airspace":
                return new AirspaceField(livePanel);
            case "moving_time":
                return new MovingTimeField(livePanel, type);
            case "buddy":
                return new BuddySelectField(livePanel, type, FlyMeApplication.resourceText(R.string.buddy));
            case "walking_distance":
                return new SimplePanel(livePanel, type, PanelFactory::getWalkingDistanceText, FlyMeApplication.resourceText(R.string.walking_distance), Format.getDistanceUnit(), "9,99");
            case "glide_ratio":
                return new GlideRatioField(livePanel, type);
            case "avg_speed":
                return new SimplePanel(livePanel, type, PanelFactory::getAvgSpeedText, FlyMeApplication.resourceText(R.string.avg_speed), Format.getSpeedUnit(), "888");
            case "heading":
                // Heading and turning use literal degree units instead of a Format unit.
                return new SimplePanel(livePanel, type, PanelFactory::getHeadingText, FlyMeApplication.resourceText(R.string.heading), "\u00b0", "360");
            case "turning":
                return new SimplePanel(livePanel, type, PanelFactory::getTurningText, FlyMeApplication.resourceText(R.string.turning), "\u00b0/s", "360");
            case "speed_ring":
                return new SpeedRingPanel(livePanel, type);
            case "olc_score":
                return new ScorePanel(livePanel, type);
            case "goal":
                return new GoalField(livePanel, type, FlyMeApplication.resourceText(R.string.goal));
            case "googlemap":
                return new MapField(livePanel, type, FlyMeApplication.resourceText(R.string.map));
            case "near_thermal":
                return new NearestWaypointPanel(livePanel, type, FlyMeApplication.resourceText(R.string.near_thermal));

        }
        // Any other name, including an empty one, falls through to a LongPressField.
        return new LongPressField(livePanel);
    }

}
