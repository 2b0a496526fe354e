package com.fenriro.suzzle;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Schermata delle impostazioni: le preferenze Utility.PREF_* lette dalle SharedPreferences di default
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
