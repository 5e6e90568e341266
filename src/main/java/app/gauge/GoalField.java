package app.gauge;

import activities.GoalActivity;

import android.app.Activity;
import android.content.Intent;

import com.rentatec.FlyMeApplication;
import com.rentatec.Helper;

import geo.FlightStatus;

import views.LivePanel;

/**
 * Goal gauge: the buddy gauge's distance, needle, name and altitude for the current goal,
 * or its "select" prompt when none is set. Clicking opens GoalActivity for selection.
 */
public class GoalField extends BuddySelectField {

    /** Stands for "no goal": never updated, so never valid. */
    private static final FlightStatus NO_GOAL = new FlightStatus();

    public GoalField(LivePanel panel, String name, String label) {
        super(panel, name, label);
    }

    @Override
    protected FlightStatus navigator() {
        return FlyMeApplication.navigator.active ? FlyMeApplication.navigator : NO_GOAL;
    }

    @Override
    public void onTap() {
        Activity root = Helper.findActivity(panel);
        root.startActivity(new Intent(root, GoalActivity.class));
    }
}
