package jp.gr.java_conf.yamato.android.zenvirex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the preferences the card list and the edit screen read through
 * PreferenceManager.getDefaultSharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the screen from R.xml.preferences, whose keys are the ones other screens read.
        addPreferencesFromResource(R.xml.preferences);
    }
}
