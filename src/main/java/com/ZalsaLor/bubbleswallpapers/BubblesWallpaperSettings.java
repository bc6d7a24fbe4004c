/*
 * Shows the wallpaper's settings screen; the preferences file is named before the XML rows are
 * added, so choices are stored where the service reads them.
 */
package com.ZalsaLor.bubbleswallpapers;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BubblesWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(
				BubblesWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
