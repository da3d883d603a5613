package com.garmenix.batterysaver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that AppPreferences reads: AfterScreenOffDelay, ShowTrayIcon,
 * UseUnlockInsteadScreenOff and UseReverseOrderInHistory.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity; the annotation silences that
	 * warning for this call.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}
}
