package com.fenvetec.raiseaudiobookplayer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.fenvetec.raiseaudiobookplayer.domain.EQSetStatus;
import com.fenvetec.raiseaudiobookplayer.services.persistence.DAOService;
import com.fenvetec.raiseaudiobookplayer.util.ThemeUtil;

/**
 * Settings screen. It shows R.xml.preferences, whose values land in the default SharedPreferences
 * where the services read them. Night mode and the sound of new books also reach what holds them
 * apart from the preferences: ThemeUtil's cached flag and the new books of the library.
 */
public class PreferencesSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // PreferenceActivity inflates its own layout inside super.onCreate, so the theme is set
        // before that call rather than before a setContentView.
        ThemeUtil.apply(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("pref_night_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isNightMode) {
                // Screens created from now on take the new theme (ThemeUtil.apply in their onCreate).
                ThemeUtil.setIsNightModeCache((Boolean) isNightMode);
                return true;
            }
        });
        findPreference("pref_user_default_toggle").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object useLibrarySound) {
                // Books not opened yet take the sound that books built from now on get
                // (SourcePathProcessor): the library-wide set when on, the default when off.
                DAOService.getLibrary(PreferencesSettingsActivity.this).setNewBooksToEQSetStatus(
                        (Boolean) useLibrarySound ? EQSetStatus.USER_DEFAULT : EQSetStatus.DEFAULT);
                DAOService.saveCurrentLibrary(PreferencesSettingsActivity.this);
                return true;
            }
        });
        // PauseThenCloseService parses these as numbers, so a blank entry keeps the old value.
        for (String key : new String[] {"pref_sec_disable_auto_resume", "pref_sec_auto_resume_rewind", "pref_sec_auto_resume_rewind_amount"}) {
            findPreference(key).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object secs) {
                    return !((String) secs).isEmpty();
                }
            });
        }
    }
}
