/*
 * Shows a preference screen loaded from the settings XML resource and keeps the summary of the
 * "current_local_hot_locale" list preference set to a localized description followed by the label
 * of the currently chosen entry. The summary is built once in onCreate and rebuilt in
 * onSharedPreferenceChanged, which runs because the activity registers itself as a listener on the
 * screen's shared preferences.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	static final boolean DEBUG = false;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// The screen's shared preferences are only available once addPreferencesFromResource has
		// built the screen, so this must follow it.
		settings = getPreferenceScreen().getSharedPreferences();
		settings.registerOnSharedPreferenceChangeListener(this);
		ListPreference localeSetting = (ListPreference) getPreferenceScreen()
				.findPreference("current_local_hot_locale");
		String localMostPopularLocaleDesc = getResources().getText(
				R.string.localMostPopularLocaleDesc).toString();

		// Joins the description and the entry label with one space, so a description "Region:" and
		// entry "Taiwan" give "Region: Taiwan".
		localeSetting.setSummary(new StringBuilder().append(
				localMostPopularLocaleDesc.toString()).append(" ").append(
				localeSetting.getEntry()).toString());

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any other key is ignored; rebuilding the summary the same way as onCreate makes it show
		// the newly chosen label.
		if (key.equals("current_local_hot_locale")) {
			ListPreference localeSetting = (ListPreference) getPreferenceScreen()
					.findPreference("current_local_hot_locale");
			String localMostPopularLocaleDesc = getResources().getText(
					R.string.localMostPopularLocaleDesc).toString();
			localeSetting.setSummary(new StringBuilder().append(
					localMostPopularLocaleDesc.toString()).append(" ").append(
					localeSetting.getEntry()).toString());
		}
	}
}
