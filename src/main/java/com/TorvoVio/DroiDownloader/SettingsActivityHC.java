/*
 * Hosts the header-based settings screen. The header list comes from R.xml.settings_headers, and
 * each header opens one of the nested PreferenceFragment classes. Each of those fragments loads
 * its own preference XML and hands itself to a SettingsHandler built around this activity. Changes
 * come back through onSettingChanged into the static mSettingsChanged flag, which onBuildHeaders
 * clears and onResume turns into RESULT_OK for the caller. The theme is picked from the app-wide
 * DroiDownloader instance before the activity is created, and isValidFragment limits which
 * fragments the headers may launch.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivityHC extends PreferenceActivity implements
		SettingsHandler.OnSettingChanged {
	/**
	 * Static pointer to the live instance. onCreate sets it, and onDestroy clears it only while it
	 * still points to the instance being destroyed, so an older instance going away after a newer
	 * one was created does not wipe the newer reference.
	 */
	static SettingsActivityHC mThis = null;
	
	/**
	 * Static, so every instance shares it. onSettingChanged sets it, onBuildHeaders resets it and
	 * onResume reads it.
	 */
	public static boolean mSettingsChanged = false;
	
	
	/**
	 * Each nested fragment follows the same pattern and differs only in the XML it loads. The
	 * SettingsHandler is built in onAttach, so it already exists when onCreate calls
	 * initPreference.
	 */
	public static class GeneralFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			// The cast requires the host to be a PreferenceActivity; any other host throws
			// ClassCastException here.
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
		

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.general_preferences);
			// Called only after addPreferencesFromResource, so the preferences from
			// general_preferences are already in this fragment's hierarchy when the handler
			// starts.
			mSettingHandler.initPreference();
	    }
	}
	
	public static class PowerCtrlFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
		

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.powerctrl_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class SecurityFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.security_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class NetworkFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.network_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class TransferFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.transfer_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class RssFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.rss_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class HttpFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.http_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	public static class LoggingFragment extends PreferenceFragment {
		Activity mParent = null;
		SettingsHandler mSettingHandler = null;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mParent = activity;
			mSettingHandler = new SettingsHandler((PreferenceActivity)mParent, this);
		}

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.logging_preferences);
			mSettingHandler.initPreference();
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A default theme is set first, so a missing DroiDownloader instance or an mPrefTheme
		// outside 1 to 3 still yields Theme_AppCompat. For example, mPrefTheme 2 switches to the
		// Light theme, and 7 keeps the default.
		setTheme(R.style.Theme_AppCompat);
	    if (DroiDownloader.getInstance() != null) {
	    	if (DroiDownloader.getInstance().mPrefTheme == 1) {
	    		setTheme(R.style.Theme_AppCompat);
	    	} else if (DroiDownloader.getInstance().mPrefTheme == 2) {
	    		setTheme(R.style.Theme_AppCompat_Light);
	    	} else if (DroiDownloader.getInstance().mPrefTheme == 3) {
	    		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
	    	}
	    }
	    
		// setTheme has to run before super.onCreate, because the theme is applied when the
		// activity's window and views are created.
		super.onCreate(savedInstanceState);
		
		// getActionBar can return null, for example with a theme that has no framework action bar,
		// so the up-button setup is guarded.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		mThis = this;
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) { 
		// Rebuilding the header list starts a fresh change-tracking session, so only changes made
		// after this point set RESULT_OK.
		mSettingsChanged = false;		
		loadHeadersFromResource(R.xml.settings_headers, target); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // RESULT_OK is set only when a change was recorded. Otherwise no result is set here and
        // the activity finishes with the default result.
        if (mSettingsChanged) {
    		setResult(Activity.RESULT_OK);        	
        }
	}
	
	@Override
	protected void onDestroy() {
		if (mThis == this) {
			mThis = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onSettingChanged() {
		mSettingsChanged = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home (up) button closes the screen. Other menu items return false without reaching
	    // the superclass.
	    switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
	    }
	    return false;
	}
	@Override
	public boolean isValidFragment(String fragmentName) { 
	   // PreferenceActivity launches only the fragments this method accepts. A new settings
	   // fragment class must be added to this list, or its header will fail to open.
	   return GeneralFragment.class.getName().equals(fragmentName)
			   || PowerCtrlFragment.class.getName().equals(fragmentName)
			   || SecurityFragment.class.getName().equals(fragmentName)
			   || NetworkFragment.class.getName().equals(fragmentName)
			   || TransferFragment.class.getName().equals(fragmentName)
			   || RssFragment.class.getName().equals(fragmentName)
			   || HttpFragment.class.getName().equals(fragmentName)
			   || LoggingFragment.class.getName().equals(fragmentName)
			   || SettingsFragment.class.getName().equals(fragmentName);
	}
}
