/*
 * Declares the platform operations that an implementation must supply: enabling strict mode,
 * moving a service into and out of the foreground with a notification, applying a preferences
 * editor, and stopping a handler thread.
 */
package com.TorvoVio.DroiDownloader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.HandlerThread;

/**
 * Interface for platform specific adaptation.
 *
 */
public interface ApiPlatformAdapter {
    public abstract void enableStrictMode();
    
    /**
     * The same id and manager are passed to stopForeground, so callers should keep them to undo
     * this call.
     */
    public abstract void startForeground(Service service, 
                                         NotificationManager nManager, int uid,
                                         Notification notification);

    public abstract void stopForeground(Service service,
                                        NotificationManager nManager, int uid);
    public abstract void applyPreferenceChanges (SharedPreferences.Editor editor);
    public abstract boolean stopHandlerThread (HandlerThread handlerThread);
}
