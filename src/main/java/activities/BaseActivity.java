package activities;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screens' base: an AppCompatActivity (support action bar) plus the helper that shows a
 * preference's current value as its summary.
 */
public class BaseActivity extends AppCompatActivity {

    // Shows the new value as the summary; a list shows the entry that goes with the value.
    private static final Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
        String text = value == null ? "" : value.toString();
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            int index = list.findIndexOfValue(text);
            preference.setSummary(index >= 0 ? list.getEntries()[index] : null);
        } else {
            preference.setSummary(text);
        }
        return true;
    };

    // Keeps the summary of the preference up to date, starting with the stored value
    // (Settings keeps numbers as strings, so every bound preference holds a string).
    public static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
