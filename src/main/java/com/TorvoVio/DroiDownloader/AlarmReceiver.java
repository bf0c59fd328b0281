package com.TorvoVio.DroiDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the periodic RSS alarm that BootReceiver.startAlarm schedules and starts AlarmService,
 * which checks the feeds.
 */
public class AlarmReceiver
extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent serviceIntent = new Intent();
        
        serviceIntent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.AlarmService");
        
        context.startService(serviceIntent);
    }
}
