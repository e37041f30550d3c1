/*
 * Shows a preference screen inflated from the settings XML resource; PreferenceActivity saves its
 * entries in the default shared preferences.
 */
package com.cytelin.satfinderpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class mapSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		SharedPreferences sharedPrefs = getSharedPreferences("settings", MODE_PRIVATE);
	}
}
