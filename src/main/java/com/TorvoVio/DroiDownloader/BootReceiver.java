/*
 * Handles a received broadcast by reloading preferences into static fields. It then either
 * schedules a repeating alarm that broadcasts to AlarmReceiver or cancels that alarm, and it
 * starts the download service if the boot preference is set. The static startAlarm and
 * startDownloadService read the preference fields last set by loadPreferences, so those fields
 * must be loaded before other callers use them. mgr and pi hold the alarm registration shared by
 * startAlarm and cancelAlarm.
 */
package com.TorvoVio.DroiDownloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootReceiver
extends BroadcastReceiver
{
	private static final String LOG_NAME = "Boot receiver";
	
	private static AlarmManager mgr = null;    
	private static PendingIntent pi = null;

	private static boolean mPrefStartOnBoot = false;
	
	private static int mPrefRssCheckInterval = 10; 	// minutes
	private static boolean mPrefRssPeriodicCheck = false;
	
	
	public BootReceiver()
	{
	}
	
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	loadPreferences(context);
    	
        if ((mPrefRssPeriodicCheck == true) && (mPrefRssCheckInterval > 0))
        {
            startAlarm(context);
        }
        else
        {
        	cancelAlarm(context);
        }
    	
        if (mPrefStartOnBoot == true)
        {
            startDownloadService(context);
        }
    }

    
    /**
     * When no PendingIntent is cached, an equivalent one is rebuilt for the same receiver and
     * request code. It matches the registered alarm, so cancel still removes it. Clearing both
     * fields makes the next startAlarm create them again.
     */
    public static void cancelAlarm(Context context)
    {
    	if (mgr == null)
    	{
        	mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            
            pi = PendingIntent.getBroadcast(context, 
            								0,
            								new Intent(context, AlarmReceiver.class), 
            								0);
    	}
    	
    	if (mgr != null)
    	{
    		mgr.cancel(pi);
    		mgr = null;
    		pi = null;
    	}
    }
    
    
    public void loadPreferences(Context context)
    {
    	SharedPreferences prefs;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("pref_rss_check_interval_key", "60");
        mPrefRssCheckInterval = new Integer(s);
        
        mPrefRssPeriodicCheck = prefs.getBoolean("pref_rss_periodic_check_key", false);
        
        mPrefStartOnBoot = prefs.getBoolean("pref_auto_start_on_boot_key", false);
    }


    public static void startAlarm(Context context)
    {
        if ((mPrefRssPeriodicCheck == true) && (mPrefRssCheckInterval > 0))
        {
        	int intervalInMinutes = mPrefRssCheckInterval;
            // The product is computed in int and then widened: 60 minutes gives 3,600,000 ms. The
            // first alarm fires 10 seconds after this call.
            long interval  = intervalInMinutes * 60 * 1000;
        	
	    	if (mgr == null)
	    	{
	        	mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	            
	            pi = PendingIntent.getBroadcast(context, 
	            								0,
	            								new Intent(context, AlarmReceiver.class), 
	            								0);
	    	}
		    
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 
            				 SystemClock.elapsedRealtime() + 10000, 
            				 interval, 
            				 pi);
        }
    }
    
    
    public static void startDownloadService(Context context)
    {
        if (mPrefStartOnBoot == false)
        {
        	return;
        }

        Intent serviceIntent = new Intent();
        
        serviceIntent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
        
        context.startService(serviceIntent);
    }
}
