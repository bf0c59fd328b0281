/*
 * Drives the app's settings screen. initPreference looks up each preference by key, first on the
 * PreferenceActivity and then on the optional PreferenceFragment. It attaches one shared change
 * listener and writes summaries from the values stored in SharedPreferences. When the user edits a
 * setting, mOnPrefChangeListener sets the activity result to OK and notifies the OnSettingChanged
 * callback, then checks the new value by key, refreshes the summary and returns false to reject
 * it. List settings turn a stored code into its label through updateListPrefSummary, which matches
 * two parallel resource string arrays. Call initPreference after the preferences are loaded, since
 * a key that findPreference cannot find is skipped.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import java.io.File;

public class SettingsHandler
{
    private static String TAG = "SettingsHandler";
    
    /**
     * Every lookup, string and resource read, dialog, toast and setResult call goes through this
     * activity, so it must be non-null before initPreference runs; its first findPreference call
     * dereferences it.
     */
    PreferenceActivity mParentActivity = null; //Required
    /**
     * Searched only when the activity lookup returns null. In the constructor, it also decides
     * whether the activity itself is tried as the change callback.
     */
    PreferenceFragment mParentFragment = null; //Optional
    /**
     * Assigned in initPreference and read only there, to seed summaries. The change listener works
     * from newValue instead, because the framework calls it before the new value is stored.
     */
    SharedPreferences myPrefs = null;
    
    //Listener for change of settings
    public interface OnSettingChanged
    {
        /**
         * Takes no key or value, so the receiver learns only that some setting was edited. It is
         * called before the value is checked, so it also fires for a value that is then rejected.
         */
        public void onSettingChanged();
    }
    /**
     * Null means no one is notified. The constructor cast and setSettingChangeListerner both write
     * this field, so the later of the two wins.
     */
    private OnSettingChanged mOnSettingChanged = null;
    
    /**
     * Stores both parents. The activity is tried as the OnSettingChanged callback only when a
     * fragment is given. With no fragment, the callback stays null until setSettingChangeListerner
     * is called.
     */
    SettingsHandler( PreferenceActivity activity, PreferenceFragment fragment )
    {
        mParentActivity = activity;
        mParentFragment = fragment;
        
        if( mParentFragment != null )
        {
            try
            {
                // If the activity does not implement the interface, the cast throws
                // ClassCastException. The catch prints the stack trace and leaves the callback
                // null, so construction still succeeds.
                mOnSettingChanged = (OnSettingChanged)activity;
            }
            catch( ClassCastException e )        
            {   
                e.printStackTrace();
                mOnSettingChanged = null;
            }    
        }    
    }
    
    /**
     * Replaces whatever callback the constructor chose; passing null turns notification off. The
     * shared listener reads the field on every change, so a new callback applies to the next edit
     * without calling initPreference again.
     */
    public void setSettingChangeListerner( OnSettingChanged listener  )
    {
        mOnSettingChanged = listener;
    }
    
    /**
     * Asks for confirmation before wiping recent search suggestions. The dialog does not block, so
     * this method returns at once and the clearing happens later, only if OK is tapped.
     */
    private void confirm2ClearHistory()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( mParentActivity );
        builder.setTitle( mParentActivity.getString( R.string.clear_history ) );
        builder.setMessage( R.string.confirm_clear_history ); 
                          
        builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // The authority and mode given to SearchRecentSuggestions must match the ones the
                // suggestions provider is set up with. Otherwise clearHistory acts on a different
                // store from the one the search box reads.
                SearchRecentSuggestions suggestions = 
                        new SearchRecentSuggestions( mParentActivity, 
                                "com.TorvoVio.DroiDownloader.search.SearchHistoryProvider", 1 );
                suggestions.clearHistory();
            }
        });
        
        builder.setNegativeButton( R.string.cancel , new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Cancel only dismisses the dialog and leaves the history untouched.
                dialog.cancel();
            }
        });
        
        // Reached only from the clear-history click listener set up in initPreference.
        builder.show();
    }
    
    /**
     * Sets up the screen from stored values and attaches the listeners. Every block follows one
     * pattern: look the key up on the activity, fall back to the fragment when that finds nothing
     * and a fragment exists, and skip the key when neither has it. This lets a page that holds
     * only some of the settings use the same method. Defaults passed to getString here only fill
     * in summary text for keys never saved; they do not write anything.
     */
    public void initPreference()
    {
        // Must come first, because every summary read below goes through myPrefs.
        myPrefs = PreferenceManager.getDefaultSharedPreferences( mParentActivity );
        //initialize current values.
        
        //default path
        Preference defaultPathPref = null;
        // Activity first. On a page built by the activity alone, the fragment is null and is never
        // consulted.
        defaultPathPref = mParentActivity.findPreference( "pref_default_download_path_key" );
        // The null test on the fragment lets an activity-only page miss a key without calling
        // through a null reference.
        if( defaultPathPref == null && mParentFragment != null )
            defaultPathPref = mParentFragment.findPreference( "pref_default_download_path_key" );
        if( defaultPathPref != null )
        {
            defaultPathPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // When no path has been saved, the text comes from MyUtils.getDefaultSavePath and is
            // shown but not stored.
            defaultPathPref.setSummary( myPrefs.getString( "pref_default_download_path_key", 
                     MyUtils.getDefaultSavePath( mParentActivity ) ));
        }
        
        //ui theme
        Preference uiThemePref = null;
        uiThemePref = mParentActivity.findPreference( "pref_ui_theme_key" );
        if( uiThemePref == null && mParentFragment != null )
            uiThemePref = mParentFragment.findPreference( "pref_ui_theme_key" );
        if( uiThemePref != null )
        {
            uiThemePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The theme is stored as a value code, so the summary shows the label at the matching
            // index of the entries array. With nothing saved, the code "1" is looked up.
            updateListPrefSummary( uiThemePref, myPrefs.getString( "pref_ui_theme_key", "1" ),
                    R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values );
        }
        
        //ui layout
        Preference uiLayoutPref = null;
        uiLayoutPref = mParentActivity.findPreference( "pref_ui_layout_key" );
        if( uiLayoutPref == null && mParentFragment != null )
            uiLayoutPref = mParentFragment.findPreference( "pref_ui_layout_key" );
        if( uiLayoutPref != null )
        {
            uiLayoutPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Same label lookup as the theme. The fallback code "3" only matters until a layout is
            // saved.
            updateListPrefSummary( uiLayoutPref, myPrefs.getString( "pref_ui_layout_key", "3" ),
                    R.array.pref_ui_layout_entries, R.array.pref_ui_layout_values );
        }
        
        Preference autoStartOnBootPref = null;
        // Settings handled like this one get only the listener and keep whatever summary they
        // already had. Editing them still sets the result to OK, because the listener does that
        // before anything else.
        autoStartOnBootPref = mParentActivity.findPreference( "pref_auto_start_on_boot_key" );
        if( autoStartOnBootPref == null && mParentFragment != null )
            autoStartOnBootPref = mParentFragment.findPreference( "pref_auto_start_on_boot_key" );
        if( autoStartOnBootPref != null )
            autoStartOnBootPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //exit when complete
        Preference exitPref = null;
        exitPref = mParentActivity.findPreference( "pref_exit_when_complete_key" );
        if( exitPref == null && mParentFragment != null )
            exitPref = mParentFragment.findPreference( "pref_exit_when_complete_key" );
        if( exitPref != null )
            exitPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //finished open
        Preference finishedOpenPref = null;
        finishedOpenPref = mParentActivity.findPreference( "pref_notify_finished_open_key" );
        if( finishedOpenPref == null && mParentFragment != null )
            finishedOpenPref = mParentFragment.findPreference( "pref_notify_finished_open_key" );
        if( finishedOpenPref != null )
            finishedOpenPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //min free space alert
        Preference freeSpacePref = null;
        freeSpacePref = mParentActivity.findPreference( "pref_min_free_space_alert_key" );
        if( freeSpacePref == null && mParentFragment != null )
            freeSpacePref = mParentFragment.findPreference( "pref_min_free_space_alert_key" );
        if( freeSpacePref != null )
            freeSpacePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //show ui status
        Preference showUiStatusPref = null;
        showUiStatusPref = mParentActivity.findPreference( "pref_show_ui_status_key" );
        if( showUiStatusPref == null && mParentFragment != null )
            showUiStatusPref = mParentFragment.findPreference( "pref_show_ui_status_key" );
        if( showUiStatusPref != null )
            showUiStatusPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //default search engine
        Preference searchEnginePref = null;
        searchEnginePref = mParentActivity.findPreference( "pref_search_engine_key" );
        if( searchEnginePref == null && mParentFragment != null )
            searchEnginePref = mParentFragment.findPreference( "pref_search_engine_key" );
        if( searchEnginePref != null )
        {
            searchEnginePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The fallback here is a value code that must appear in the values array for a label
            // to show. If it is missing, updateListPrefSummary leaves the summary unchanged.
            updateListPrefSummary( searchEnginePref,
                    myPrefs.getString( "pref_search_engine_key", "site_kickasstorrents" ), 
                    R.array.pref_search_engine_entries, R.array.pref_search_engine_values );
        }
        
        //max active download
        Preference maxActiveDLPref = null;
        maxActiveDLPref = mParentActivity.findPreference( "pref_max_active_download_key" );
        if( maxActiveDLPref == null && mParentFragment != null )
            maxActiveDLPref = mParentFragment.findPreference( "pref_max_active_download_key" );
        if( maxActiveDLPref != null )
        {
            maxActiveDLPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Stored as a string code such as "10" and shown through its matching label, like the
            // other list settings.
            updateListPrefSummary( maxActiveDLPref,
                    myPrefs.getString( "pref_max_active_download_key", "10" ), 
                    R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values );
        }
        
        //download LIMIT
        Preference DownloadLimitPref = null;
        DownloadLimitPref = mParentActivity.findPreference( "pref_download_limit_key" );
        if( DownloadLimitPref == null && mParentFragment != null )
            DownloadLimitPref = mParentFragment.findPreference( "pref_download_limit_key" );
        if( DownloadLimitPref != null )
        {
            DownloadLimitPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            String limit = myPrefs.getString( "pref_download_limit_key", "0" );
            // A stored "0" means no cap and shows the unlimited text. Any other number, for
            // example "250", shows as "250 " followed by the KB/s label string.
            if( Integer.valueOf( limit ).intValue() == 0 )
                DownloadLimitPref.setSummary( mParentActivity.getString(R.string.unlimit_speed) );
            else
                DownloadLimitPref.setSummary( limit + " " + mParentActivity.getString(
                        R.string.speed_KBps) );
        }
        
        //upload LIMIT
        Preference UploadLimitPref = null;
        UploadLimitPref = mParentActivity.findPreference( "pref_upload_limit_key" );
        if( UploadLimitPref == null && mParentFragment != null )
            UploadLimitPref = mParentFragment.findPreference( "pref_upload_limit_key" );
        if( UploadLimitPref != null )
        {
            UploadLimitPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Same rule as the download limit: "0" shows the unlimited text, and anything else
            // shows the number and the speed label.
            String limit = myPrefs.getString( "pref_upload_limit_key", "0" );
            if( Integer.valueOf( limit ).intValue() == 0 )
                UploadLimitPref.setSummary( mParentActivity.getString( R.string.unlimit_speed ) );
            else
                UploadLimitPref.setSummary( limit + " " + mParentActivity.getString(
                        R.string.speed_KBps) );
        }
        
        //max seeding
        Preference maxSeedPref = null;
        maxSeedPref = mParentActivity.findPreference( "pref_max_seeding_key" );
        if( maxSeedPref == null && mParentFragment != null )
            maxSeedPref = mParentFragment.findPreference( "pref_max_seeding_key" );
        if( maxSeedPref != null )
        {
            maxSeedPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The fallback code "1" is looked up among the seeding values to find its label.
            updateListPrefSummary( maxSeedPref, myPrefs.getString( "pref_max_seeding_key", "1" ), 
                                   R.array.pref_max_seeding_entries, 
                                   R.array.pref_max_seeding_values );
        }
        
        //max connections per torrent
        Preference maxconnectionsPref = null;
        maxconnectionsPref = mParentActivity.findPreference( "pref_torrent_max_connection_key" );
        if( maxconnectionsPref == null && mParentFragment != null )
            maxconnectionsPref = mParentFragment.findPreference( 
                    "pref_torrent_max_connection_key" );
        if( maxconnectionsPref != null )
        {
            maxconnectionsPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The summary is the fixed description with the current count in brackets, for example
            // the description followed by "(500)" when nothing is saved. The listener rebuilds it
            // in the same format after an edit.
            maxconnectionsPref.setSummary( mParentActivity.getString( 
                    R.string.pref_torrent_max_connection_summary ) + "(" +
                    myPrefs.getString( "pref_torrent_max_connection_key", "500" ) + ")"  );
        }
        
        //seed time limit
        Preference seedTimeLimitPref = null;
        seedTimeLimitPref = mParentActivity.findPreference( "pref_seed_time_limit_key" );
        if( seedTimeLimitPref == null && mParentFragment != null )
            seedTimeLimitPref = mParentFragment.findPreference( "pref_seed_time_limit_key" );
        if( seedTimeLimitPref != null )
        {
            seedTimeLimitPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The fallback "3600" is matched against the seed time values. The label shown is
            // whichever entry sits at the same index.
            updateListPrefSummary( seedTimeLimitPref,
                    myPrefs.getString( "pref_seed_time_limit_key", "3600" ),
                    R.array.pref_seed_time_limit_entries, 
                    R.array.pref_seed_time_limit_values );
        }
        
        //max cache size
        Preference maxCacheSizePref = null;
        maxCacheSizePref = mParentActivity.findPreference( "pref_max_cache_size_key" );
        if( maxCacheSizePref == null && mParentFragment != null )
            maxCacheSizePref = mParentFragment.findPreference( "pref_max_cache_size_key" );
        if( maxCacheSizePref != null )
            maxCacheSizePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //use network policy
        Preference networkPolicyPref = null;
        networkPolicyPref = mParentActivity.findPreference( "pref_use_network_policy" );
        if( networkPolicyPref == null && mParentFragment != null )
            networkPolicyPref = mParentFragment.findPreference( "pref_use_network_policy" );
        if( networkPolicyPref != null )
        {
            networkPolicyPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The fallback code "2" picks the network policy label until a value is saved.
            updateListPrefSummary( networkPolicyPref,
                    myPrefs.getString( "pref_use_network_policy", "2" ),
                    R.array.pref_use_network_policy_entries, 
                    R.array.pref_use_network_policy_values );
        }
        
        //dht
        Preference dhtPref = null;
        dhtPref = mParentActivity.findPreference( "pref_torrent_dht_key" );
        if( dhtPref == null && mParentFragment != null )
            dhtPref = mParentFragment.findPreference( "pref_torrent_dht_key" );
        if( dhtPref != null )
            dhtPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //listening port
        Preference listeningPortPref = null;
        listeningPortPref = mParentActivity.findPreference( "pref_torrent_port_key" );
        if( listeningPortPref == null && mParentFragment != null )
            listeningPortPref = mParentFragment.findPreference( "pref_torrent_port_key" );
        if( listeningPortPref != null )
        {
            listeningPortPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The port summary is the raw stored number, "6890" when nothing is saved.
            listeningPortPref.setSummary( myPrefs.getString( "pref_torrent_port_key", "6890" ) );
        }
        
        //use proxy
        Preference useProxyPref = null;
        useProxyPref = mParentActivity.findPreference( "pref_torrent_use_proxy_key" );
        if( useProxyPref == null && mParentFragment != null )
            useProxyPref = mParentFragment.findPreference( "pref_torrent_use_proxy_key" );
        if( useProxyPref != null )
            useProxyPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //use proxy for peers
        Preference useProxyTPref = null;
        useProxyTPref = mParentActivity.findPreference( "pref_torrent_peer_use_proxy_key" );
        if( useProxyTPref == null && mParentFragment != null )
            useProxyTPref = mParentFragment.findPreference( "pref_torrent_peer_use_proxy_key" );
        if( useProxyTPref != null )
            useProxyTPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //http use proxy
        Preference useProxyHttpPref = null;
        useProxyHttpPref = mParentActivity.findPreference( "pref_http_use_proxy_key" );
        if( useProxyHttpPref == null && mParentFragment != null )
            useProxyHttpPref = mParentFragment.findPreference( "pref_http_use_proxy_key" );
        if( useProxyHttpPref != null )
            useProxyHttpPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //search use proxy (looked up only, no listener attached)
        Preference useProxySearchPref = null;
        useProxySearchPref = mParentActivity.findPreference( "pref_search_use_proxy_key" );
        if( useProxySearchPref == null && mParentFragment != null )
            useProxySearchPref = mParentFragment.findPreference( "pref_search_use_proxy_key" );
        
        //clear search history
        Preference clearHistoryPref = null;
        clearHistoryPref = mParentActivity.findPreference( "pref_clear_history" );
        if( clearHistoryPref == null && mParentFragment != null )
            clearHistoryPref = mParentFragment.findPreference( "pref_clear_history" );
        if( clearHistoryPref != null )
        {
            // Clearing history is an action rather than a stored value, so it gets a click
            // listener instead of a change listener. Returning true tells the framework the click
            // was handled.
            clearHistoryPref.setOnPreferenceClickListener( 
                new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    confirm2ClearHistory();
                    return true;
                }
            });
        }
        
        //proxy server host
        Preference proxyHostPref = null;
        proxyHostPref = mParentActivity.findPreference( "pref_proxy_host_key" );
        if( proxyHostPref == null && mParentFragment != null )
            proxyHostPref = mParentFragment.findPreference( "pref_proxy_host_key" );
        if( proxyHostPref != null )
        {
            proxyHostPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // With no host saved, the summary falls back to the descriptive resource string
            // instead of showing an empty value.
            proxyHostPref.setSummary( myPrefs.getString( "pref_proxy_host_key",
                    mParentActivity.getString( R.string.pref_proxy_host_summary) ) );
        }
        
        //proxy server port
        Preference proxyPortPref = null;
        proxyPortPref = mParentActivity.findPreference( "pref_proxy_port_key" );
        if( proxyPortPref == null && mParentFragment != null )
            proxyPortPref = mParentFragment.findPreference( "pref_proxy_port_key" );
        if( proxyPortPref != null )
        {
            proxyPortPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Same fallback as the host: the stored port is shown, or the descriptive text when
            // none is saved.
            proxyPortPref.setSummary( myPrefs.getString( "pref_proxy_port_key",
                    mParentActivity.getString( R.string.pref_proxy_port_summary) ) );
        }
        
        //proxy server type
        Preference proxyTypePref = null;
        proxyTypePref = mParentActivity.findPreference( "pref_proxy_type_key" );
        if( proxyTypePref == null && mParentFragment != null )
            proxyTypePref = mParentFragment.findPreference( "pref_proxy_type_key" );
        if( proxyTypePref != null )
        {
            proxyTypePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The proxy type code, "1" by default, is turned into its label through the parallel
            // arrays.
            updateListPrefSummary( proxyTypePref, myPrefs.getString( "pref_proxy_type_key", "1" ),
                                   R.array.pref_proxy_type_entries, 
                                   R.array.pref_proxy_type_values );     
        }
        
        //user name
        Preference userNamePref = null;
        userNamePref = mParentActivity.findPreference( "pref_proxy_user_key" );
        if( userNamePref == null && mParentFragment != null )
            userNamePref = mParentFragment.findPreference( "pref_proxy_user_key" );
        if( userNamePref != null )
        {
            userNamePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Shows the saved user name, or the descriptive text when none has been saved yet.
            userNamePref.setSummary( myPrefs.getString( "pref_proxy_user_key", 
                    mParentActivity.getString( R.string.pref_proxy_user_summary ) ));
        }
        
        //pass wd
        Preference passWdPref = null;
        passWdPref = mParentActivity.findPreference( "pref_proxy_pass_key" );
        if( passWdPref == null && mParentFragment != null )
            passWdPref = mParentFragment.findPreference( "pref_proxy_pass_key" );
        // The password gets the listener but no summary. The listener has no branch for this key
        // either, so it accepts any input and never puts the value into a summary.
        if( passWdPref != null )
            passWdPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //enable ip filtering
        Preference enableFltPref = null;
        enableFltPref = mParentActivity.findPreference( "pref_enable_ip_filtering_key" );
        if( enableFltPref == null && mParentFragment != null )
            enableFltPref = mParentFragment.findPreference( "pref_enable_ip_filtering_key" );
        if( enableFltPref != null )
            enableFltPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //filter local file path
        Preference fltFilePathPref = null;
        fltFilePathPref = mParentActivity.findPreference( "pref_ip_filtering_path_key" );
        if( fltFilePathPref == null && mParentFragment != null )
            fltFilePathPref = mParentFragment.findPreference( "pref_ip_filtering_path_key" );
        if( fltFilePathPref != null )
        {
            fltFilePathPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The empty fallback means a filter path that was never set shows a blank summary.
            fltFilePathPref.setSummary( myPrefs.getString( "pref_ip_filtering_path_key", "" ) );
        }
        
        //use online filter
        Preference useOnlineFltPref = null;
        useOnlineFltPref = mParentActivity.findPreference( "pref_use_online_filter_key" );
        if( useOnlineFltPref == null && mParentFragment != null )
            useOnlineFltPref = mParentFragment.findPreference( "pref_use_online_filter_key" );
        if( useOnlineFltPref != null )
            useOnlineFltPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //online filter link
        Preference onlineFltLinkPref = null;
        onlineFltLinkPref = mParentActivity.findPreference( "pref_ip_filtering_url_key" );
        if( onlineFltLinkPref == null && mParentFragment != null )
            onlineFltLinkPref = mParentFragment.findPreference( "pref_ip_filtering_url_key" );
        if( onlineFltLinkPref != null )
        {
            onlineFltLinkPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // Like the filter path, an unset URL gives an empty summary.
            onlineFltLinkPref.setSummary( myPrefs.getString( "pref_ip_filtering_url_key",  "" ));
        }
        
        //encrypt setting: enable
        Preference encrPref = null;
        encrPref = mParentActivity.findPreference( "pref_enable_encrypt_key" );
        if( encrPref == null && mParentFragment != null )
            encrPref = mParentFragment.findPreference( "pref_enable_encrypt_key" );
        if( encrPref != null )
            encrPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //encryption level
        Preference encrLvPref = null;
        encrLvPref = mParentActivity.findPreference( "pref_encrypt_level_key" );
        if( encrLvPref == null && mParentFragment != null )
            encrLvPref = mParentFragment.findPreference( "pref_encrypt_level_key" );
        if( encrLvPref != null )
            encrLvPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //encryption rc4
        Preference encrPrefRc4Pref = null;
        encrPrefRc4Pref = mParentActivity.findPreference( "pref_encrypt_pref_rc4_key" );
        if( encrPrefRc4Pref == null && mParentFragment != null )
            encrPrefRc4Pref = mParentFragment.findPreference( "pref_encrypt_pref_rc4_key" );
        if( encrPrefRc4Pref != null )
            encrPrefRc4Pref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //incoming policy
        Preference encryptInPolicyPref = null;
        encryptInPolicyPref = mParentActivity.findPreference( "pref_encrypt_incoming_policy_key" );
        if( encryptInPolicyPref == null && mParentFragment != null )
            encryptInPolicyPref = mParentFragment.findPreference( 
                                            "pref_encrypt_incoming_policy_key" );
        if( encryptInPolicyPref != null )
            encryptInPolicyPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //outgoing policy
        Preference encryptOutPolicyPref = null;
        encryptOutPolicyPref = mParentActivity.findPreference( "pref_encrypt_outgoing_policy_key" );
        if( encryptOutPolicyPref == null && mParentFragment != null )
            encryptOutPolicyPref = mParentFragment.findPreference( 
                                            "pref_encrypt_outgoing_policy_key" );
        if( encryptOutPolicyPref != null )
            encryptOutPolicyPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //rss periodic check
        Preference rssPeriodcCheckPref = null;
        rssPeriodcCheckPref = mParentActivity.findPreference( "pref_rss_periodic_check_key" );
        if( rssPeriodcCheckPref == null && mParentFragment != null )
            rssPeriodcCheckPref = mParentFragment.findPreference( "pref_rss_periodic_check_key" );
        if( rssPeriodcCheckPref != null )
            rssPeriodcCheckPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //rss check interval
        Preference rssCheckItervalPref = null;
        rssCheckItervalPref = mParentActivity.findPreference( "pref_rss_check_interval_key" );
        if( rssCheckItervalPref == null && mParentFragment != null )
            rssCheckItervalPref = mParentFragment.findPreference( "pref_rss_check_interval_key" );
        if( rssCheckItervalPref != null )
        {
            rssCheckItervalPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The fallback "60" is looked up in the interval values to pick the label shown.
            updateListPrefSummary( rssCheckItervalPref,
                    myPrefs.getString( "pref_rss_check_interval_key", "60" ),
                    R.array.pref_rss_check_interval_entries,
                    R.array.pref_rss_check_interval_values );
        }
        
        //max retry on error
        Preference maxRetryPref = null;
        maxRetryPref = mParentActivity.findPreference( "pref_max_error_retry_key" );
        if( maxRetryPref == null && mParentFragment != null )
            maxRetryPref = mParentFragment.findPreference( "pref_max_error_retry_key" );
        if( maxRetryPref != null )
        {
            maxRetryPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The retry count is shown as the bare number, "10" when nothing is saved.
            maxRetryPref.setSummary( myPrefs.getString( "pref_max_error_retry_key",  "10" ));
        }
        
        //retry interval
        Preference ErrRetryIntervalPref = null;
        ErrRetryIntervalPref = mParentActivity.findPreference( "pref_error_retry_interval_key" );
        if( ErrRetryIntervalPref == null && mParentFragment != null )
            ErrRetryIntervalPref = mParentFragment.findPreference( 
                    "pref_error_retry_interval_key" );
        if( ErrRetryIntervalPref != null )
        {
            ErrRetryIntervalPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The seconds label is appended with no space between, for example "10" followed by
            // the seconds string. The listener builds it the same way.
            ErrRetryIntervalPref.setSummary( myPrefs.getString( "pref_error_retry_interval_key",
                    "10" ) + mParentActivity.getString( R.string.seconds ));
        }
        
        //keep screen on when downloading
        Preference ScOnPref = null;
        ScOnPref = mParentActivity.findPreference( "pref_keep_screen_on_downloading_key" );
        if( ScOnPref == null && mParentFragment != null )
            ScOnPref = mParentFragment.findPreference( "pref_keep_screen_on_downloading_key" );
        if( ScOnPref != null )
            ScOnPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //download when charging only
        Preference BtOnlyPref = null;
        BtOnlyPref = mParentActivity.findPreference( "pref_download_charging_only_key" );
        if( BtOnlyPref == null && mParentFragment != null )
            BtOnlyPref = mParentFragment.findPreference( "pref_download_charging_only_key" );
        if( BtOnlyPref != null )
            BtOnlyPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //download when battery > defined level
        Preference BtLevelPref = null;
        BtLevelPref = mParentActivity.findPreference( "pref_download_battery_level_key" );
        if( BtLevelPref == null && mParentFragment != null )
            BtLevelPref = mParentFragment.findPreference( "pref_download_battery_level_key" );
        if( BtLevelPref != null )
            BtLevelPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //battery minimum level to stop downloading
        Preference BtLimitPref = null;
        BtLimitPref = mParentActivity.findPreference( "pref_battery_limit_key" );
        if( BtLimitPref == null && mParentFragment != null )
            BtLimitPref = mParentFragment.findPreference( "pref_battery_limit_key" );
        if( BtLimitPref != null )
        {
            BtLimitPref.setOnPreferenceChangeListener( mOnPrefChangeListener );
            // The summary is the stored level with the same literal suffix the listener appends,
            // so the first summary and an edited one look alike.
            BtLimitPref.setSummary( myPrefs.getString( "pref_battery_limit_key",  "10" ) + "%%" );
        }
        
        //enable logging
        Preference logEnablePref = null;
        logEnablePref = mParentActivity.findPreference( "pref_enable_logging" );
        if( logEnablePref == null && mParentFragment != null )
            logEnablePref = mParentFragment.findPreference( "pref_enable_logging" );
        if( logEnablePref != null )
            logEnablePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        //log to file
        Preference logToFilePref = null;
        logToFilePref = mParentActivity.findPreference( "pref_log_to_file" );
        if( logToFilePref == null && mParentFragment != null )
            logToFilePref = mParentFragment.findPreference( "pref_log_to_file" );
        if( logToFilePref != null )
            logToFilePref.setOnPreferenceChangeListener( mOnPrefChangeListener );
        
        // This runs whenever a page is shown, so a change made on an earlier page of the same
        // settings screen still counts; otherwise the activity reports RESULT_CANCELED.
        if( !SettingsActivityHC.mSettingsChanged )
            mParentActivity.setResult( Activity.RESULT_CANCELED ); //default is cancel.
    }
    
    /**
     * Declared after initPreference, but as an instance field initializer it is assigned before
     * the constructor body runs and is never reassigned. So it is not null when initPreference
     * attaches it. One instance serves every key and branches on preference.getKey(). Returning
     * false keeps the old value; returning true lets the framework store newValue.
     */
    private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new 
            Preference.OnPreferenceChangeListener()
    {
        
        @Override
        public boolean onPreferenceChange( Preference preference, Object newValue)
        {
            // These two steps run before any key is checked. So the activity reports RESULT_OK and
            // the callback fires even when the value is rejected further down.
            mParentActivity.setResult( Activity.RESULT_OK );
            if( mOnSettingChanged != null )
                mOnSettingChanged.onSettingChanged();
            
            // Each key is compared with compareTo()==0, which for strings matches equals. The
            // chain takes the first match, and a key with no branch falls through to the final
            // return true.
            String key = preference.getKey();
            
            //default path
            if( key.compareTo("pref_default_download_path_key") == 0 )
            {
                // A path that does not exist gets a trailing slash and is created with mkdirs, for
                // example "/sdcard/dl" becomes "/sdcard/dl/". If it cannot be created, a toast
                // appears and the value is rejected. An existing entry that is not a directory is
                // rejected as well.
                String curPath = newValue.toString();
                File dir = new File( curPath );
                boolean legalPath = true;
                if( !dir.exists() )
                {
                    if( !curPath.endsWith("/") )
                        curPath += "/";
                    dir = new File( curPath );
                    if( !dir.mkdirs() )
                    {
                        Toast.makeText( mParentActivity, 
                               mParentActivity.getString(R.string.path_not_valid),
                               Toast.LENGTH_SHORT ).show();
                        legalPath = false;
                    }
                }
                else if( !dir.isDirectory() )
                {
                    Toast.makeText( mParentActivity, 
                            mParentActivity.getString(R.string.path_not_valid),
                            Toast.LENGTH_LONG ).show();
                    legalPath = false;
                }
                else if( !curPath.endsWith("/") )
                    curPath += "/";
                
                if( legalPath )
                {
                    // The summary and the stored value are newValue as typed, not curPath, so an
                    // added slash is not saved.
                    preference.setSummary( newValue.toString() );
                    return true;
                }
                return false;
            }
            //ip filtering path
            else if( key.compareTo( "pref_ip_filtering_path_key" ) == 0 )
            {
                String curPath = newValue.toString();
                File file = new File( curPath );
                // The filter source must be an existing regular file. A directory or a missing
                // path is refused with a toast, and the old value stays.
                if( !file.exists() || !file.isFile() )
                {
                    Toast.makeText( mParentActivity, 
                            mParentActivity.getString(R.string.path_not_valid),
                            Toast.LENGTH_SHORT ).show();
                    return false;
                }
                
                preference.setSummary( newValue.toString() );
                return true;
            }
            else if( key.compareTo( "pref_ip_filtering_url_key" ) == 0 )
            {
                // The check is left to MyUtils.isHttpURL. Only values it accepts become the
                // summary and get saved.
                if( MyUtils.isHttpURL(newValue.toString()) )
                {    
                    preference.setSummary( newValue.toString() );
                    return true;
                }
                else
                {
                    Toast.makeText( mParentActivity, 
                            mParentActivity.getString(R.string.url_not_valid),
                            Toast.LENGTH_SHORT ).show();
                    return false;    
                }
            }
            //all settings required an integer.
            else if( key.compareTo("pref_torrent_port_key") == 0 ||
                   key.compareTo("pref_max_error_retry_key") == 0 ||
                   key.compareTo("pref_error_retry_interval_key") == 0 ||
                   key.compareTo("pref_torrent_max_connection_key") == 0 ||
                   key.compareTo("pref_proxy_port_key") == 0 )
            {
                // Shared check for the numeric keys: the text must parse as an int of at least 1.
                // "0" and "-5" fail the range test, and "abc" throws NumberFormatException, which
                // is caught. Apart from max connections, there is no upper limit.
                int val = -1;
                boolean isInt = true;
                try
                {
                    // new Integer(String) parses the text, and auto-unboxing stores the result in
                    // val.
                    val = new Integer( newValue.toString() );
                    if( val <= 0 )
                        isInt = false;
                }
                catch( NumberFormatException e )
                {
                    e.printStackTrace();
                    isInt = false;
                }
                if( isInt )
                {
                    // Only the summary format differs by key. The retry interval gets the seconds
                    // label appended, just as initPreference shows it.
                    if( key.compareTo("pref_error_retry_interval_key") == 0 )
                        preference.setSummary( newValue.toString()
                                + mParentActivity.getString( R.string.seconds ) );
                    
                    else if( key.compareTo("pref_torrent_max_connection_key") == 0)
                    {
                        // Max connections has an extra cap: 999 passes, while 1000 is refused with
                        // its own toast before the summary is touched.
                        if( val > 999 )
                        {
                            Toast.makeText( mParentActivity, 
                                    mParentActivity.getString( R.string.max_connections_too_large),
                                    Toast.LENGTH_SHORT ).show();
                            
                            return false;
                        }
                        // Rebuilt in the same "description(count)" form used by initPreference.
                        preference.setSummary(
                            mParentActivity.getString( 
                                    R.string.pref_torrent_max_connection_summary ) + 
                                    "(" + newValue.toString() + ")" );
                    }
                    else
                        preference.setSummary( newValue.toString() );
                    
                    
                    return true;
                }
                else
                {
                    Toast.makeText( mParentActivity, 
                            mParentActivity.getString( R.string.value_not_valid),
                            Toast.LENGTH_SHORT ).show();
                    return false;
                }
               
            }
            //network policy
            else if( key.compareTo("pref_use_network_policy") == 0 )
            {
                // The summary is worked out from newValue because the stored value has not been
                // written yet when this runs.
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_use_network_policy_entries, 
                        R.array.pref_use_network_policy_values );
                
                return true;
            }
            else if( key.compareTo("pref_search_engine_key") == 0 )
            {
                // Same label lookup as in initPreference, using the newly chosen search engine
                // code.
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_search_engine_entries, 
                        R.array.pref_search_engine_values );
                
                return true;
            }
            else if( key.compareTo("pref_download_limit_key") == 0 )
            {
                // Mirrors initPreference: "0" shows the unlimited text, and any other number shows
                // with the KB/s label. This branch does no range check before accepting.
                String limit = newValue.toString();
                if( new Integer( limit ).intValue() == 0 )
                    preference.setSummary( mParentActivity.getString( R.string.unlimit_speed ) );
                else
                    preference.setSummary( limit + " " + mParentActivity.getString( 
                            R.string.speed_KBps ) );
                return true;
            }
            else if( key.compareTo("pref_upload_limit_key") == 0 )
            {
                String limit = newValue.toString();
                // Same display rule as the download limit, applied to the upload cap.
                if( Integer.valueOf( limit ).intValue() == 0 )
                    preference.setSummary( mParentActivity.getString( R.string.unlimit_speed ) );
                else
                    preference.setSummary( limit + " " + mParentActivity.getString( 
                            R.string.speed_KBps ) );
                return true;
            }
            else if( key.compareTo("pref_max_active_download_key") == 0 )
            {
                // The list settings below do no checking of their own. They only refresh the label
                // and accept, since the framework offers just the listed values.
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_max_active_download_entries, 
                        R.array.pref_max_active_download_values );
                return true;
            }
            else if( key.compareTo("pref_max_seeding_key") == 0 )
            {
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_max_seeding_entries, 
                        R.array.pref_max_seeding_values );
                return true;
            }
            else if( key.compareTo("pref_seed_time_limit_key") == 0 )
            {
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_seed_time_limit_entries, 
                        R.array.pref_seed_time_limit_values );
                return true;
            }
            else if( key.compareTo("pref_ui_theme_key") == 0 )
            {
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_ui_theme_entries, 
                        R.array.pref_ui_theme_values );
                return true;
            }
            //ui layout:
            else if( key.compareTo("pref_ui_layout_key") == 0 )
            {
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_ui_layout_entries, 
                        R.array.pref_ui_layout_values );
                return true;
            }
            //rss check interval
            else if( key.compareTo("pref_rss_check_interval_key") == 0 )
            {
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_rss_check_interval_entries, 
                        R.array.pref_rss_check_interval_values );
                return true;
            }
            else if( key.compareTo("pref_battery_limit_key") == 0 )
            {
                // Uses the same suffix as initPreference, so the edited summary matches the first
                // one.
                preference.setSummary( newValue.toString() + "%%" );
                return true;
            }
            else if( key.compareTo("pref_proxy_user_key") == 0 )
            {
                // Shows exactly what was typed. An empty name gives an empty summary here, while
                // initPreference falls back to the descriptive text only when nothing is saved.
                preference.setSummary( newValue.toString() );
                return true;
            }
            else if( key.compareTo("pref_proxy_type_key") == 0 )
            {
                // The proxy type label is refreshed from the parallel arrays, like the other list
                // settings.
                updateListPrefSummary( preference, newValue.toString(), 
                        R.array.pref_proxy_type_entries, 
                        R.array.pref_proxy_type_values );
                return true;
            }
            else if( key.compareTo("pref_auto_start_on_boot_key") == 0 )
            {
                //auto start on boot only works when the app is not installed on external storage
                boolean isInternalInstall = true;
                try
                {
                    // Looks up this app's own package to read its install flags.
                    PackageInfo pak = 
                            mParentActivity.getPackageManager().
                                   getPackageInfo( "com.TorvoVio.DroiDownloader", 0 );
                    
                    // FLAG_EXTERNAL_STORAGE set means the app is installed on external storage.
                    // Any failure to read the package info counts as external. When the check
                    // fails, only turning the option on is rejected; turning it off is always
                    // allowed.
                    isInternalInstall = ( (pak.applicationInfo.flags &
                            ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 );
                }
                catch( Exception e ) { isInternalInstall = false; }
            
                if( !isInternalInstall && Boolean.TRUE.equals( newValue ) )
                {
                    Toast.makeText( mParentActivity,
                            mParentActivity.getString(
                                    R.string.auto_boot_require_internal_installation),
                                Toast.LENGTH_SHORT ).show();    
                    return false;
                }
            }
            // Reached by every key without its own return, such as DHT, encryption, proxy
            // switches, logging and free-space alerts, and by auto-start when it is allowed. All
            // of those values are accepted as they are.
            return true;
        }
    };
    
    /**
     * Finds newValue in the values array and shows the entry at the same index. For example, with
     * values {"1","2"} and entries {"A","B"}, "2" shows "B". When nothing matches, the summary is
     * left as it was, and with duplicate values the first match wins.
     */
    private void updateListPrefSummary( Preference pref, String newValue, 
                                        int arrayNameId, int arrayValueId )
    {
        String[] values = mParentActivity.getResources().getStringArray( arrayValueId );
        String[] entrys = mParentActivity.getResources().getStringArray( arrayNameId );
        
        // The loop is bounded by the length of the entries array and indexes values with the same
        // i. So the values array must have at least as many items as entries, which holds when the
        // two arrays are kept parallel.
        for( int i=0; i<entrys.length; i++ )
        {
            if( values[i].equals( newValue ) )
            {
                pref.setSummary( entrys[i] );
                break;
            }
        }
    }
}
