/*
 * Runs a background RSS check on the IntentService worker thread each time the service receives an
 * intent. onHandleIntent loads preferences and then goes ahead when the intent carries the
 * force-check action, or when background data is allowed and periodic checking is on. In that case
 * it reads the stored feeds from the database, parses each feed and filters its items by title. It
 * then walks the items down to the last link already seen. Items from auto-download feeds are
 * gathered into parallel title and URL lists and sent to the DroiDownloader activity in one
 * intent, while new items from other feeds are counted and reported in one notification. Each
 * processed feed's updated state is written back through saveRssFeedSetting.
 */
package com.TorvoVio.DroiDownloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.TorvoVio.DroiDownloader.ifies.Item;
import com.TorvoVio.DroiDownloader.ifies.RssParser;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.DroiDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

public class AlarmService 
extends IntentService
{
	private static final String TAG = "AlarmService";
	public static final String LOG_NAME = "aDownloaderAlarmService";
	
    private static int notificationCounter = 0;
    private static final int MAX_NOTIFICATIONS = 5;
    private static final int RSS_NOTIFICATION = 6;

    private final String NOTIFICATION_CHANNEL_ID = "com.TorvoVio.DroiDownloader";
    private Notification.Builder mNotificationBuilder = null;
    private Notification mNotification = null;
    private PendingIntent mNotifyPendingItent = null;
    private NotificationManager mNotificationMgr = null;
    private NotificationChannel mNotifictionChannel = null;
    
	private boolean enableAlarm;
	private int alarmInterval;
	
	/**
	 * Values for the link_type argument of getRssItemLink; any value other than LINK_TYPE_DOWNLOAD
	 * gets the details link.
	 */
	public static final int LINK_TYPE_DOWNLOAD = 1;
	public static final int LINK_TYPE_DETAILS = 2;

	private int mPrefRssCheckInterval = 60; 	// minutes
	/**
	 * Reloaded by loadPreferences for every intent; when false, only a forced check runs.
	 */
	private boolean mPrefRssPeriodicCheck = false;
	
	    
	public AlarmService() 
	{
		// IntentService uses this name for its worker thread.
		super("AlarmService");
	}
	
	
    private boolean shouldCheckRssFeeds()
    {
    	return mPrefRssPeriodicCheck;
    }
	
	
    /**
     * Both fields are refreshed from the default shared preferences. The interval string is parsed
     * as a decimal integer, so a non-numeric stored value throws NumberFormatException out of
     * onHandleIntent before any feed is checked.
     */
    public void loadPreferences()
    {
    	SharedPreferences prefs;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String s = prefs.getString("pref_rss_check_interval_key", "60");
        mPrefRssCheckInterval = new Integer(s);
        
        mPrefRssPeriodicCheck = prefs.getBoolean("pref_rss_periodic_check_key", false);
    }


    /**
     * Builds one RssFeedSettings per database feed row and joins each with its filter row. A feed
     * without a filter row gets an empty filter and a non-regex flag, which onHandleIntent treats
     * as no filtering. If the database cannot be opened, an empty list comes back and the check
     * does nothing.
     */
    private List<RssFeedSettings> readAllRssFeedSettings()
    {
    	String filter; 
    	int isFilterRegex;
    	MyDbAdapter db;
    	
    	List<RssFeedSettings> rssFeedList;

    	db = new MyDbAdapter(getApplicationContext());

    	rssFeedList = new ArrayList<RssFeedSettings>(); 

    	if (db.open() == false)
    	{
    		return(rssFeedList);
    	}
    	
    	ArrayList<RssFeedDbItem> rssItems = db.fetchRss();
        RssFeedDbItem rfi;
        RssFeedFilterItem ffi;
        
        if (rssItems != null)
        {
	        for (int i = 0; i < rssItems.size(); i++)
	        {
            	filter = "";
            	isFilterRegex = 0;
	            
        		rfi = rssItems.get(i);
                ffi = db.fetchRssFilter(rfi.rss_setting_id);
                
                if (ffi != null)
                {
                	filter = ffi.filter_strings;
                	isFilterRegex = ffi.is_regular_expression;
                }
            
                RssFeedSettings rss = new RssFeedSettings(String.valueOf(rfi.rss_setting_id), 
                									rfi.rss_setting_title, 
                									rfi.rss_setting_url, 
                									rfi.need_auth, 
                									rfi.auto_download,
                									rfi.last_new,
                									rfi.last_time,
                									rfi.downloaded,
                									rfi.total,
                									rfi.newCount,
                									rfi.presaveNews,
                									filter,
                									isFilterRegex);
                
            	rssFeedList.add(rss);
	        }
        }        
                    
        db.close();

        return(rssFeedList);        
    }


    /**
     * Inserts the feed when no row exists for its key and returns the new row id. Otherwise it
     * updates the existing row and returns the key parsed as a number. It returns -1 when the
     * database cannot be opened.
     */
    private long saveRssFeedSetting(RssFeedSettings rss)
    {
    	long rss_id = -1;
    	MyDbAdapter db;
    	
    	db = new MyDbAdapter(getApplicationContext());

    	if (db.open() == false)
    	{
    		return(rss_id);
    	}
    	
    	if (db.fetchRss(rss.getKey()) == null)
    	{
    		rss_id = db.createRssItem(rss.getName(), 
    							  rss.getUrl(), 
    							  rss.autoDownload(), 
    							  0, 
    							  0, 
    							  rss.getLastNew(), 
    							  rss.getLastTime(), 
    							  rss.getDownloaded(), 
    							  rss.getTotal(), 
    							  rss.getNewCount(),
    							  rss.getPreSaveNews());
    	}
    	else
    	{
    		// The key must be numeric on this path: a key of "12" gives row id 12, and a
    		// non-numeric key throws.
    		rss_id = (long)Integer.valueOf(rss.getKey());
    		db.updateRssItem(String.valueOf(rss_id), 
    						 rss.getName(), 
    						 rss.getUrl(), 
    						 rss.autoDownload(), 
    						 0, 
    						 0, 
    						 rss.getLastNew(), 
    						 rss.getLastTime(), 
    						 rss.getDownloaded(), 
    						 rss.getTotal(),
    						 rss.getNewCount(),
    						 rss.getPreSaveNews());
    	}

        db.close();

        return(rss_id);        
    }

    
    /**
     * Derives a download or details URL from the feed URL. The host branches are tested by
     * substring in order, and the first match wins. For example, in a branch that swaps /tor/ for
     * /get/, a download request for an item link ending in /tor/123 yields one ending in /get/123.
     * Feeds that match no branch use the enclosure URL for downloads and the item's own link for
     * details.
     */
    public static String getRssItemLink(RssFeedSettings info, Item rssI, int link_type)
    {
        String rss_url, item_link, page_id;
        int n;
        
    	rss_url = info.getUrl();
    	
    	if ((rss_url.contains("btjunkie.org/")))
    	{
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
    			item_link = rssI.getLink() + "/download.torrent";
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = rssI.getLink();    			
    		}
    	}
    	else if (rss_url.contains("mininova.org/"))
    	{
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
    			item_link = rssI.getLink().replace("/tor/", "/get/");
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = rssI.getLink();    			
    		}
    	}
    	else if (rss_url.contains("mininova.org/"))
    	{
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
    			item_link = rssI.getLink().replace("/tor/", "/get/");
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = rssI.getLink();    			
    		}
    	}
    	else if (rss_url.contains("torrentdownloads.net/"))
    	{
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
    			item_link = rssI.getLink().replace("/torrent/", "/download/");
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = rssI.getLink();    			
    		}
    	}
    	else if (rss_url.contains("vertor.com/"))
    	{
    		// The page id is the link text from offset 31 up to the next slash. If no slash
    		// follows, substring throws, and onHandleIntent's per-feed catch absorbs it.
    		n = rssI.getLink().indexOf("/", 31);
    		page_id = rssI.getLink().substring(31, n);
    		
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
    			item_link = "http://www.vertor.com/index.php?mod=download&id=" + page_id; 
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = "http://www.vertor.com/index.php?mod=view&id=" + page_id;    			
    		}
    	}
    	else
    	{
    		if (link_type == LINK_TYPE_DOWNLOAD)
    		{
                item_link = rssI.getEnclosureUrl();
    		}
    		else	//link_type == LINK_TYPE_DETAILS
    		{
    			item_link = rssI.getTheLink();    			
    		}
    	}
    	
    	return(item_link);
    }

    
	/**
	 * A forced-check intent bypasses both the background-data setting and the periodic-check
	 * preference; otherwise both must allow the check. Titles, URLs and totalNewCount accumulate
	 * across all feeds, so one activity start and one notification cover the whole pass.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{		
    	boolean forcedCheck = false;
		
		loadPreferences();
		
        if ((intent != null) && 
        	(intent.getAction() != null) && 
        	(intent.getAction().equals("com.TorvoVio.DroiDownloader.RSS_FORCE_CHECK") == true))
        {
        	forcedCheck = true;
        }
		
    	ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

    	if ((forcedCheck == true) || (conMan.getBackgroundDataSetting()))
    	{
    		if ((forcedCheck == true) || (shouldCheckRssFeeds() == true))
    		{
            	List<RssFeedSettings> rssFeedList = readAllRssFeedSettings();
            	RssParser rssP;
            	Iterator<Item> it;
        		ArrayList<String> titles = new ArrayList<String>();
        		ArrayList<String> urls = new ArrayList<String>();
        		String item_link;
        		
            	int newCount;
            	int totalNewCount = 0;
            	int isFilterRegex;
            	
            	for (RssFeedSettings rss: rssFeedList)
            	{
            		String filter = rss.getFilter();
            		isFilterRegex = rss.isFilterRegex();
            		
            		// Any exception while parsing or processing a feed is printed and skips only
            		// that feed. Its settings are not saved, and the loop moves on to the next
            		// feed.
            		try 
            		{
            			rssP = new RssParser(rss.getUrl());
            			rssP.parse();
            			if (rssP.getChannel() != null) 
            			{
                        	newCount = 0;
                        	
            				List<Item> items = rssP.getChannel().getItems();
            				
            		    	// A null or empty filter keeps every item.
            		    	if ((filter != null) && (filter.length() > 0)) 
            		    	{
            		    		// Run filter on new items
            		    		
            		    		List<Item> filteredItems = new ArrayList<Item>();
            		    		Item rssI;
            		    		
            		    	   	for (int n = 0; n < items.size(); n++)
            		        	{
            		        		rssI = items.get(n); 
            		        		// Regex mode uses String.matches, which requires the whole
            		        		// title to match. Filter "Show.*" keeps "Show S01" but filter
            		        		// "Show" does not, whereas substring mode keeps "Show S01" for
            		        		// "Show".
            		        		if (isFilterRegex == 1)
            		        		{
            		        			boolean matches = true;
            		        			try
            		        			{
            		        				matches = rssI.getTitle().matches(filter);
            		        			}
            		        			catch (PatternSyntaxException exc)
            		        			{
            		        			   // The same pattern is compiled for every title, so an
            		        			   // invalid filter lets the feed's whole item list
            		        			   // through.
            		        			   exc.printStackTrace();
            		        			   
            		        			   // on error filter is matching
            		        			   matches = true;
            		        			}
            		        			
                		        		if (matches == true)
                		        		{
                		        			filteredItems.add(rssI);
                		        		}
            		        		}
            		        		else
            		        		{
            		        			if (rssI.getTitle().contains(filter) == true)
            		        			{
            		        				filteredItems.add(rssI);
            		        			}
            		        		}
        		        	}
            		    		
            				items = filteredItems;
            		    	}
            		    	
    						// Reverses Item's natural ordering. The walk below treats the items
    						// ahead of the stored last-new link in this order as new.
    						Collections.sort(items, Collections.reverseOrder());
    						
	            	    	it = items.iterator();
	            	    	
	    			    	while (it.hasNext())
	    			    	{
	    			    		Item rssI = it.next();

	    			    		// With no stored last-new link, nothing is queued or counted for
	    			    		// this feed on this pass.
	    			    		if (rss.getLastNew() != null)
	    			    		{
	    			    			// The walk ends at the first item whose link equals the stored
	    			    			// link or that has no link.
	    			    			if ((rssI != null) && (rssI.getTheLink() != null) && (rssI.getTheLink().equals(rss.getLastNew()) == false))
	    			    			{
	    			    				// Auto-download items are queued for the activity and are
	    			    				// not added to the counts, so the notification reports
	    			    				// only feeds without auto-download.
	    			    				if (rss.autoDownload() > 0)
	    			    				{
	                                        titles.add(rssI.getTitle());
	
	                                        item_link =  getRssItemLink(rss, rssI, AlarmService.LINK_TYPE_DOWNLOAD);
	                                        
	                                        urls.add(item_link);
	    			    				}
	    			    				else
	    			    				{
	    			    					totalNewCount++;
	    			    					newCount++;
	    			    				}
	    			    			}
	    			    			else
	    			    			{
	    			    				break;
	    			    			}
	    			    		}
	    			    	}
            		    	
	    			    	// preSaveNews becomes the link of the first item after filtering and
	    			    	// sorting, and keeps its old value when no items remain. For
	    			    	// auto-download feeds it also becomes lastNew below, so the next pass
	    			    	// stops at that item.
	    			    	rss.setPreSaveNews(items.isEmpty() ? rss.getPreSaveNews() : items.get(0).getTheLink());
	    			    	
	                    	// The total is the item count after filtering, not the raw feed size.
	                    	rss.setTotal(items.size());
	                    	// Month-day hour:minute:second form, without a year.
	                    	rss.setLastTime(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date()));
	                    	rss.setNewCount(newCount);
	                    	rss.setTotal(items.size());

	    			    	if (rss.autoDownload() > 0)
	                    	{
	    			    		rss.setLastNew(rss.getPreSaveNews());
	                    	}             
	                    	
	                    	saveRssFeedSetting(rss);
	    	        	}
	            	} 
	            	catch (Exception e1) 
	            	{
            			e1.printStackTrace();
	            	}
            	}
            	
                // titles and urls were filled together, so index i in each list refers to the same
                // item.
                if (titles.size() > 0)
                {
                	addTorrents(titles, urls);
                }
            	
                // For example, two new items in one feed and three in another give totalNewCount 5
                // in a single notification.
                if (totalNewCount > 0)
            	{
            		newNotification(null,
            						getString(R.string.service_newrssitems).toString(),
            						getString(R.string.service_newrssitems_count, totalNewCount), 
            						RSS_NOTIFICATION, 
            						RssActivity.class);
            	}
    		}
    	}
	}
	 
	
    /**
     * Hands the queued items to the DroiDownloader activity under the AddMultiples action, with
     * the two lists as extras. FLAG_ACTIVITY_NEW_TASK is required because startActivity is called
     * from a service rather than an activity.
     */
    private void addTorrents(ArrayList<String> titles, ArrayList<String> urls)
    {
    	Context context = this;
    	
        Intent myIntent = new Intent(context, DroiDownloader.class);
    	
        myIntent.setAction("com.TorvoVio.DroiDownloader.AddMultiples");

        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        myIntent.putStringArrayListExtra("com.TorvoVio.DroiDownloader.TorrentNames", titles);
        myIntent.putStringArrayListExtra("com.TorvoVio.DroiDownloader.TorrentUrls", urls);    	

        context.startActivity(myIntent);
    }
    
	
	/**
	 * The pending intent, builder and manager are created once per service instance and then
	 * reused. Tapping the notification opens intentClass with the RSS_NOTIFICATION extra.
	 */
	private void newNotification(String ticker, String title, String message, int notificationId, Class<?> intentClass)
	{
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Intent notificationIntent = new Intent(this, intentClass);
		
		notificationIntent.putExtra("RSS_NOTIFICATION", true);
		
		if (mNotifyPendingItent == null)
		{
			Intent contentIntent = notificationIntent;
	    	
			mNotifyPendingItent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		if (mNotificationBuilder == null)
		{
			mNotificationBuilder = new Notification.Builder(this);
		}

		if (mNotificationMgr == null)
		{
			mNotificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}

        // On Android O and later a notification must name a registered channel. Creating a channel
        // whose ID already exists keeps the existing channel, so repeated calls do not add
        // channels.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
           	CharSequence name = getString(R.string.app_name);
        	
           	mNotifictionChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, 
           			 									  name, 
           			 									  NotificationManager.IMPORTANCE_LOW);
           	// Configure the notification channel.
        	mNotifictionChannel.setDescription("");
        	mNotifictionChannel.enableLights(true);
        	// Sets the notification light color for notifications posted to this
        	// channel, if the device supports this feature.
        	mNotifictionChannel.setLightColor(Color.RED);

        	mNotificationMgr.createNotificationChannel(mNotifictionChannel);
        }
		
		mNotificationBuilder.setSmallIcon(R.drawable.app_icon);
		
		mNotificationBuilder.setContentTitle(title);
		mNotificationBuilder.setContentText(message);
		mNotificationBuilder.setWhen(System.currentTimeMillis());
		mNotificationBuilder.setDefaults(8);
		
		mNotificationBuilder.setAutoCancel(true);
		mNotificationBuilder.setOngoing(false);
		mNotificationBuilder.setOnlyAlertOnce(true);
		
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android O and later, a notification posted without this channel ID is not shown.
            mNotificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
		
		mNotificationBuilder.setContentIntent(mNotifyPendingItent);

		mNotification = mNotificationBuilder.build();
		
        // Posting with the same notificationId replaces the earlier notification, so repeated
        // checks leave one RSS notification with the latest count.
        mNotificationMgr.notify(notificationId, mNotification);
    }	
	
}
