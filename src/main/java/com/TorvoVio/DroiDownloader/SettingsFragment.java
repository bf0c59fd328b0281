/*
 * Shows one preference screen from R.xml.preferences, keeps each preference's summary text in step
 * with its stored value, and checks some values before they are saved. onCreate looks up each
 * preference by key and attaches the shared change listener. It then reads current values from the
 * default SharedPreferences to fill the summaries: directly, as a number with a unit, or as a list
 * value mapped to its display entry through updateListPrefSummary. When a value changes,
 * mOnPrefChangeListener refreshes the same summary and returns whether the new value may be
 * stored, rejecting bad download paths and non-positive or oversized numbers with a toast.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class SettingsFragment extends PreferenceFragment{
	private static String TAG = "SettingsFragment";
	Activity mParent = null;
	SharedPreferences myPrefs = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParent = activity;
	}
	
	public interface OnPrefChangedListener {
		void onPrefChangedListener();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		addPreferencesFromResource(R.xml.preferences);
		// Uses mParent, which onAttach set before onCreate runs.
		myPrefs = PreferenceManager.getDefaultSharedPreferences(mParent);

		// Every key looked up here must exist in R.xml.preferences, because the result is used
		// without a null check.
		Preference networkPolicyPref = (Preference)findPreference("pref_use_network_policy");
		networkPolicyPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference downloadPathPref = (Preference)findPreference("pref_default_download_path_key");
		downloadPathPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference searchEnginePref = (Preference)findPreference("pref_search_engine_key");
		searchEnginePref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference downloadLimitPref = (Preference)findPreference("pref_download_limit_key");
		downloadLimitPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference uploadLimitPref = (Preference)findPreference("pref_upload_limit_key");
		uploadLimitPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference maxActiveDlPref = (Preference)findPreference("pref_max_active_download_key");
		maxActiveDlPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference maxSeedingPref = (Preference)findPreference("pref_max_seeding_key");
		maxSeedingPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference seedTimeLimitPref = (Preference)findPreference("pref_seed_time_limit_key");
		seedTimeLimitPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference PortPref = (Preference)findPreference("pref_torrent_port_key");
		PortPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference maxErrorRetryPref = (Preference)findPreference("pref_max_error_retry_key");
		maxErrorRetryPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference errorRetryIntervalPref = (Preference)findPreference("pref_error_retry_interval_key");
		errorRetryIntervalPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference torrentMaxConnectionPref = (Preference)findPreference("pref_torrent_max_connection_key");
		torrentMaxConnectionPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference uiThemePref = (Preference)findPreference("pref_ui_theme_key");
		uiThemePref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference torrentDhtPref = (Preference)findPreference("pref_torrent_dht_key");
		torrentDhtPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference enableIpFilteringPref = (Preference)findPreference("pref_enable_ip_filtering_key");
		enableIpFilteringPref.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference logIpFilteringPref = (Preference)findPreference("pref_log_ip_filtering_key");
		logIpFilteringPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference rssPeriodicCheckPref = (Preference)findPreference("pref_rss_periodic_check_key");
		rssPeriodicCheckPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference rssCheckIntervalPref = (Preference)findPreference("pref_rss_check_interval_key");
		rssCheckIntervalPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference keepScreenOnPref = (Preference)findPreference("pref_keep_screen_on_downloading_key");
		keepScreenOnPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		//update theme settings when init
		String uiTheme = myPrefs.getString("pref_ui_theme_key", "2");
		updateListPrefSummary(uiThemePref, uiTheme, R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values);
		
		// The save-path default comes from MyUtils.getDefaultSavePath, and the stored path is
		// shown as its own summary.
		String defaultSavePath = myPrefs.getString("pref_default_download_path_key", MyUtils.getDefaultSavePath(mParent));
        downloadPathPref.setSummary(defaultSavePath);
        
		String networkPolicy = myPrefs.getString("pref_use_network_policy", "3");
		updateListPrefSummary(networkPolicyPref, networkPolicy, R.array.pref_use_network_policy_entries, R.array.pref_use_network_policy_values);
		
		String searchEngine = myPrefs.getString("pref_search_engine_key", "site_kickasstorrents");
		updateListPrefSummary(searchEnginePref, searchEngine, R.array.pref_search_engine_entries, R.array.pref_search_engine_values);
		
		String rssCheckInterval = myPrefs.getString("pref_rss_check_interval_key", "60");
		updateListPrefSummary(rssCheckIntervalPref, rssCheckInterval, R.array.pref_rss_check_interval_entries, R.array.pref_rss_check_interval_values);
		
		// Speed limits are stored as strings and parsed here. A stored 0 shows the unlimited text,
		// while 512 shows 512, a space and the speed_KBps string. A stored value that is not an
		// integer makes new Integer throw NumberFormatException.
		String downloadLimit = myPrefs.getString("pref_download_limit_key", "0");
		Integer downloadLimit_int = new Integer(downloadLimit);
		if (downloadLimit_int == 0) {
			downloadLimitPref.setSummary(getString(R.string.unlimit_speed));
		} else {
			downloadLimitPref.setSummary(downloadLimit + " " + getString(R.string.speed_KBps));
		}
		
		String uploadLimit = myPrefs.getString("pref_upload_limit_key", "0");
		Integer uploadLimit_int = new Integer(uploadLimit);
		if (uploadLimit_int == 0) {
			uploadLimitPref.setSummary(getString(R.string.unlimit_speed));
		} else {
			uploadLimitPref.setSummary(uploadLimit + " " + getString(R.string.speed_KBps));
		}
		
		String maxActiveDl = myPrefs.getString("pref_max_active_download_key", "3");
		updateListPrefSummary(maxActiveDlPref, maxActiveDl, R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values);
		
		String maxSeeding = myPrefs.getString("pref_max_seeding_key", "1");
		updateListPrefSummary(maxSeedingPref, maxSeeding, R.array.pref_max_seeding_entries, R.array.pref_max_seeding_values);
		
		String seedTimeLimit = myPrefs.getString("pref_seed_time_limit_key", "3600");
		updateListPrefSummary(seedTimeLimitPref, seedTimeLimit, R.array.pref_seed_time_limit_entries, R.array.pref_seed_time_limit_values);
		
		String torrentPort = myPrefs.getString("pref_torrent_port_key", "6890");
		PortPref.setSummary(torrentPort);
		
		String maxErrorRetry = myPrefs.getString("pref_max_error_retry_key", "10");
		maxErrorRetryPref.setSummary(maxErrorRetry);
		
		String errorRetryInterval = myPrefs.getString("pref_error_retry_interval_key", "10");
		// No space is inserted between the number and the seconds string, so the default 10 is
		// shown as 10 directly followed by that string.
		errorRetryIntervalPref.setSummary(errorRetryInterval + getString(R.string.seconds));
		
		String maxConnection = myPrefs.getString("pref_torrent_max_connection_key", "200");
		// Shows the fixed summary text with the current limit in parentheses, for example the
		// summary followed by (200) with the default.
		torrentMaxConnectionPref.setSummary(getString(R.string.pref_torrent_max_connection_summary) + "(" + maxConnection + ")");
    }
	
	/**
	 * Maps a stored list value to its display text. values and entries are parallel arrays, so the
	 * index where values matches pref_value picks the entry: if pref_value equals values[1], the
	 * summary becomes entries[1]. If nothing matches, the summary is left as it was. values must
	 * be at least as long as entries, or the loop reads past its end.
	 */
	private void updateListPrefSummary(Preference pref, String pref_value, int entries_id, int values_id) {
		String[] values = getResources().getStringArray(values_id);
		String[] entries = getResources().getStringArray(entries_id);
		for (int i = 0; i < entries.length; i++) {
			String vaList = values[i];
			if (vaList.equals(pref_value)) {
				pref.setSummary(entries[i]);
				break;
			}
		}
	}
	
	/**
	 * Created as a field initializer, so it exists before onCreate attaches it to the preferences.
	 * Its return value decides whether the framework stores newValue: true saves it, and false
	 * discards it and keeps the old value.
	 */
	private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			String key = preference.getKey();
			boolean isCheckOk = false;
			// A change is stored unless a branch below clears this flag. Keys with no branch (the
			// DHT, IP filtering, RSS periodic check and keep-screen-on preferences) are always
			// saved, and their summaries are not touched.
			boolean isPersistent = true;
			if (key.compareTo("pref_default_download_path_key") == 0) {
				String uri = newValue.toString();
				File saveDir = new File(uri);
				// An existing path is accepted only if it is a directory; an existing plain file
				// is rejected with a toast.
				if (saveDir.exists()) {
					if (!saveDir.isDirectory()) {
						Toast.makeText(mParent, getString(R.string.path_not_valid),
								Toast.LENGTH_LONG).show();
					} else {
						isCheckOk = true;
					}

					if (!uri.endsWith("/")) {
						uri = uri + "/";
					}																	
				} else {
					// A missing path gets a trailing slash and is created with mkdirs, parent
					// directories included. If creation fails, the change is rejected.
					if (!uri.endsWith("/")) {
						uri = uri + "/";
					}
					saveDir = new File(uri);
					if (!saveDir.mkdirs()) {
						Toast.makeText(mParent, getString(R.string.path_not_valid),
								Toast.LENGTH_SHORT).show();
					} else {
						isCheckOk = true;
					}
				}
				if (isCheckOk == true) {
					// The summary shows newValue exactly as entered. The stored value is also
					// newValue, because this listener cannot alter what gets saved.
					preference.setSummary(newValue.toString());
				} else {
					isPersistent = false;
				}
			} else if (key.compareTo("pref_torrent_port_key") == 0 ||
					key.compareTo("pref_max_error_retry_key") == 0 ||
					key.compareTo("pref_error_retry_interval_key") == 0 ||
					key.compareTo("pref_torrent_max_connection_key") == 0) {
				// These four keys must hold a positive integer. 0, negative numbers and text that
				// fails to parse leave isCheckOk false and are rejected with a toast.
				int value = -1;
				try {
					value = new Integer(newValue.toString());
					if (value > 0) {
						isCheckOk  = true;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				if (isCheckOk == true) {
					if (key.compareTo("pref_error_retry_interval_key") == 0) {
						preference.setSummary(newValue.toString() + getString(R.string.seconds));
					} else if (key.compareTo("pref_torrent_max_connection_key") == 0) {
						// Max connections has an extra upper bound. 1000 passes the positive check
						// but is rejected here, while 200 is saved and shown as the summary
						// followed by (200).
						if (value > 999) {
							Toast.makeText(mParent, getString(R.string.max_connections_too_large),
									Toast.LENGTH_SHORT).show();
							isPersistent = false;
						} else {
							preference.setSummary(getString(R.string.pref_torrent_max_connection_summary) +
									"(" + newValue.toString() + ")");
						}
					} else {				
						preference.setSummary(newValue.toString());
					}
				} else {
					Toast.makeText(mParent, getString(R.string.value_not_valid), 
							Toast.LENGTH_SHORT).show();
					isPersistent = false;
				}
			} else if (key.compareTo("pref_use_network_policy") == 0) {
				// List preferences only need their summary refreshed through the entry lookup. No
				// branch from here down rejects the change.
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_use_network_policy_entries, R.array.pref_use_network_policy_values);
				
			} else if (key.compareTo("pref_search_engine_key") == 0) {
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_search_engine_entries, R.array.pref_search_engine_values);
			} else if (key.compareTo("pref_download_limit_key") == 0) {
				// The limit is parsed only to choose between the unlimited text for 0 and the
				// number followed by the speed_KBps unit.
				String downloadLimit = newValue.toString();
				Integer downloadLimit_int = new Integer(downloadLimit);
				if (downloadLimit_int == 0) {
					preference.setSummary(getString(R.string.unlimit_speed));
				} else {
					preference.setSummary(downloadLimit + " " + getString(R.string.speed_KBps));
				}
			} else if (key.compareTo("pref_upload_limit_key") == 0) {
				String uploadLimit = newValue.toString();
				Integer uploadLimit_int = new Integer(uploadLimit);
				if (uploadLimit_int == 0) {
					preference.setSummary(getString(R.string.unlimit_speed));
				} else {
					preference.setSummary(uploadLimit + " " + getString(R.string.speed_KBps));
				}
			} else if (key.compareTo("pref_max_active_download_key") == 0) {
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values);
			} else if (key.compareTo("pref_max_seeding_key") == 0){
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_max_seeding_entries, R.array.pref_max_seeding_values);
			} else if (key.compareTo("pref_seed_time_limit_key") == 0) {
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_seed_time_limit_entries, R.array.pref_seed_time_limit_values);
			} else if (key.compareTo("pref_ui_theme_key") == 0) {
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values);
			} else if (key.compareTo("pref_rss_check_interval_key") == 0) {
				updateListPrefSummary(preference, newValue.toString(), R.array.pref_rss_check_interval_entries, R.array.pref_rss_check_interval_values);
			}
			return isPersistent;
		}
	};
	
	/**
	 * The lifecycle overrides from here on only pass through to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
}
