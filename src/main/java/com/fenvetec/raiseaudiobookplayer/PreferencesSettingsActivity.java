package com.fenvetec.raiseaudiobookplayer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;

/**
 * Settings screen. It shows R.xml.preferences, whose values land in the default SharedPreferences
 * where the services read them.
 */
public class PreferencesSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PreferenceActivity inflates its own layout inside super.onCreate, so the theme is set
        // before that call rather than before a setContentView.
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
