/*
 * Inflates the settings preference screen from its XML resource when the fragment is created.
 */
package de.jallator.plugin.nativeview.views.Settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import de.jallator.appv2.R;

/**
 * The preferences that SettingsView shows and listens to.
 */
public class SettingsPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs super.onCreate first, which sets up the PreferenceManager this inflates into.
        addPreferencesFromResource(R.xml.settings_preferences);
    }
}
