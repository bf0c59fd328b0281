/*
 * Drives RSS through the launcher's RSS tab and RssActivity against a local HttpServer:
 * subscribing, opening, filtering, editing, removing, and queueing a torrent from an item. The
 * server serves a feed of three items, an empty feed and one-file torrents. Helpers read the feed
 * list from RssIndexFragment and the item list from RssFragment by fragment tag, and they read the
 * task list the same way. The last test runs the periodic check through AlarmManager,
 * AlarmReceiver and AlarmService and lets the launcher queue what the check found. Default
 * downloads go to a temporary folder set before the service starts.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * RSS as a user drives it, in the launcher's RSS tab and in RssActivity, with a feed of three
 * items served from 127.0.0.1, each with a .torrent enclosure; and the periodic check.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
	private final BoundService client = new BoundService();
	private HttpServer server;
	private String base;
	private File dir;
	private FragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("rss").toFile();
		// Port 0 lets the system pick a free port. base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// /feed: items 2, 3, 1 (1 the oldest); /empty: no items; /t/N.torrent: a one-file torrent fN.bin
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The character after "/t/" names the torrent's one file, so /t/2.torrent gives
			// f2.bin. Only single-digit item numbers fit this scheme.
			String body = path.startsWith("/t/")
					? "d4:infod6:lengthi100e4:name6:f" + path.charAt(3) + ".bin12:piece lengthi16384e6:pieces20:01234567890123456789ee"
					: "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Linux</title>"
							+ (path.equals("/feed") ? item(2, "Debian 12") + item(3, "Ubuntu 24.04") + item(1, "Ubuntu 22.04") : "")
							+ "</channel></rss>";
			// ISO-8859-1 gives one byte per character, so the declared length matches the body
			// written.
			byte[] bytes = body.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// The download path must be set before client.serve() so that fetched torrents and queued
		// tasks land in dir.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_default_download_path_key", dir.getPath()).commit();
		client.serve();
	}

	private String item(int n, String title) {
		// The day in pubDate is the item number, so item 3 is the newest and item 1 the oldest.
		// The guid and the /page/N link also carry N, so each item can be told apart by them.
		return "<item><title>" + title + "</title><link>" + base + "/page/" + n + "</link><guid isPermaLink=\"false\">id-" + n
				+ "</guid><pubDate>Mon, 0" + n + " Jan 2024 10:00:00 +0000</pubDate><enclosure url=\"" + base + "/t/" + n
				+ ".torrent\" type=\"application/x-bittorrent\"/><atom:link xmlns:atom=\"http://www.w3.org/2005/Atom\" href=\"x\"/></item>";
	}

	@After
	public void tearDown() {
		server.stop(0);
		client.stop();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher on its RSS tab, bound to the service. */
	private DroiDownloader launcher() throws Exception {
		DroiDownloader launcher = Robolectric.buildActivity(DroiDownloader.class).setup().get();
		activity = launcher;
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
		// Tab 2 is the RSS tab. Idling lets its fragments attach before index() looks them up.
		launcher.getSupportActionBar().getTabAt(2).select();
		idle();
		return launcher;
	}

	private RssIndexFragment index() {
		return (RssIndexFragment) activity.getSupportFragmentManager().findFragmentByTag("RssIndexFragment");
	}

	private List<String> feeds() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < index().getListAdapter().getCount(); i++)
			names.add(((RssFeedSettings) index().getListAdapter().getItem(i)).getName());
		return names;
	}

	private RssFeedSettings feed(String name) {
		// Goes through feeds() to find the position by name, so a missing name gives position -1.
		return (RssFeedSettings) index().getListAdapter().getItem(feeds().indexOf(name));
	}

	private View feedRow(String name) {
		ListView list = index().getListView();
		return list.getAdapter().getView(feeds().indexOf(name), null, list);
	}

	private String feedStatus(String name) {
		return ((TextView) feedRow(name).findViewById(R.id.rssfeed_status)).getText().toString();
	}

	private ListView items() {
		RssFragment items = (RssFragment) activity.getSupportFragmentManager().findFragmentByTag("RssFragment");
		return (ListView) items.getView().findViewById(R.id.rss_list_id);
	}

	/** The items shown, the new ones (bold) marked with a star. */
	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		ListView list = items();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			Typeface face = row.getTypeface();
			// A row counts as new when its typeface is bold, and such a row is written with a
			// leading star.
			titles.add((face != null && (face.getStyle() & Typeface.BOLD) != 0 ? "*" : "") + row.getText());
		}
		return titles;
	}

	private View addDialog() {
		AddRssFragment dialog = (AddRssFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("RssIndexFragment_AddRssFragment");
		// Returns null both when the dialog fragment is gone and when it exists but is hidden, so
		// callers can assert it closed.
		return dialog == null || !dialog.isVisible() ? null : dialog.getView();
	}

	/** Fills the open add/edit dialog; a null filter leaves the filter off. */
	private View fill(String name, String link, String filter, boolean regex, boolean auto) {
		View v = addDialog();
		((EditText) v.findViewById(R.id.rss_name_id)).setText(name);
		((EditText) v.findViewById(R.id.rss_link_id)).setText(link);
		// The filter checkbox is clicked only when its state differs from whether a filter was
		// given. A null filter turns it off, and performClick lets any listener on the box run.
		if (((CheckBox) v.findViewById(R.id.rss_additional_filter_id)).isChecked() != (filter != null))
			v.findViewById(R.id.rss_additional_filter_id).performClick();
		((EditText) v.findViewById(R.id.rss_additional_filter_keyword_id)).setText(filter);
		((CheckBox) v.findViewById(R.id.filter_as_regular_expression_id)).setChecked(regex);
		((CheckBox) v.findViewById(R.id.rss_auto_download_id)).setChecked(auto);
		return v;
	}

	private void clickMenu(int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity).add(0, id, 0, ""));
		idle();
	}

	/** Subscribes through the options menu's add item and waits for the service's report. */
	private void subscribe(String name, String link, String filter, boolean regex) throws Exception {
		clickMenu(101);
		fill(name, link, filter, regex, false).findViewById(R.id.add_rss_id).performClick();
		// The dialog must be gone once the feed is listed. Otherwise saving failed.
		client.until(name + " listed", () -> feeds().contains(name));
		assertNull(addDialog());
	}

	/** Taps the feed and waits for its items. */
	private void open(String name, int count) throws Exception {
		int pos = feeds().indexOf(name);
		index().getListView().performItemClick(feedRow(name), pos, pos);
		// The wait ends only when the item count matches and the feed's status is STATUS_FETCHED,
		// so a list from an earlier fetch cannot satisfy it.
		client.until(name + "'s items", () -> items().getAdapter() != null && items().getAdapter().getCount() == count
				&& feed(name).getCurrentStatus() == RssFeedSettings.STATUS_FETCHED);
	}

	/** Opens the feed's quick-action bar with its more_actions button and picks the action. */
	private void quickAction(String name, int textId) {
		feedRow(name).findViewById(R.id.more_actions).performClick();
		// The quick-action bar opens in a popup window. Its action is found by its text, and the
		// click goes to the text's parent view.
		View bar = shadowOf(client.app).getLatestPopupWindow().getContentView();
		ArrayList<View> found = new ArrayList<View>();
		bar.findViewsWithText(found, client.app.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		idle();
	}

	private List<String> tasks() {
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("TasksFragment").getView()
				.findViewById(R.id.task_list_id);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Torrent) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private Torrent task(String name) {
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("TasksFragment").getView()
				.findViewById(R.id.task_list_id);
		return (Torrent) list.getAdapter().getItem(tasks().indexOf(name));
	}

	@Test
	public void subscribesOpensAFeedNewestFirstAndMarksItRead() throws Exception {
		launcher();
		subscribe("Linux", base + "/feed", null, false);
		open("Linux", 3);
		// The server sent items 2, 3, 1, yet the list shows them newest first, and all are bold
		// because none has been read.
		assertEquals(Arrays.asList("*Ubuntu 24.04", "*Debian 12", "*Ubuntu 22.04"), shown());
		// The status ends in new/total: 3 new of 3 before marking read, then 0 of 3 after.
		client.until("3 new of 3", () -> feedStatus("Linux").endsWith("3/3"));

		quickAction("Linux", R.string.mark_read);
		assertEquals(Arrays.asList("Ubuntu 24.04", "Debian 12", "Ubuntu 22.04"), shown());
		client.until("none new", () -> feedStatus("Linux").endsWith("0/3"));
		// stored: the next start reads the feed back with its marker
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		// The stored last_new is the link of the newest item, page/3, so after the next start
		// items up to it count as read.
		assertEquals(base + "/page/3", db.fetchRss().get(0).last_new);

		// back on a phone brings the feed list back
		activity.onBackPressed();
		idle();
		assertTrue(index().isVisible());
	}

	@Test
	public void aFilterKeepsTheMatchingTitlesAsWordsOrAsARegularExpression() throws Exception {
		launcher();
		subscribe("Ubuntu", base + "/feed", "Ubuntu", false);
		// The word filter "Ubuntu" keeps 2 of the 3 titles.
		open("Ubuntu", 2);
		assertEquals(Arrays.asList("*Ubuntu 24.04", "*Ubuntu 22.04"), shown());

		// edited to a regular expression, which must match the whole title; the list's refresh
		// item fetches the feed again
		quickAction("Ubuntu", R.string.edit);
		assertEquals("Ubuntu", ((EditText) addDialog().findViewById(R.id.rss_additional_filter_keyword_id)).getText().toString());
		// "Deb.*" as a regular expression matches the whole title "Debian 12" and neither Ubuntu
		// title. The stored feed then reports isFilterRegex() as 1.
		fill("Debian", base + "/feed", "Deb.*", true, false).findViewById(R.id.add_rss_id).performClick();
		client.until("renamed", () -> feeds().contains("Debian"));
		activity.onBackPressed();
		idle();
		// Back returns to the feed list. Menu item 102 then reloads the feed with the edited
		// settings.
		clickMenu(102);
		client.until("one item", () -> shown().equals(Arrays.asList("*Debian 12")));
		assertEquals(1, feed("Debian").isFilterRegex());
	}

	@Test
	public void anItemsTorrentIsFetchedParsedAndQueuedAndItsDetailsLinkOpens() throws Exception {
		launcher();
		subscribe("Linux", base + "/feed", null, false);
		open("Linux", 3);
		// Position 1 in the newest-first list is item 2, Debian 12, whose enclosure is the torrent
		// for f2.bin.
		items().performItemClick(null, 1, 1);
		client.until("the add dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment") != null);
		View dialog = activity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment").getView();
		assertEquals("f2.bin", ((TextView) dialog.findViewById(R.id.download_name_id)).getText().toString());
		// The fetched torrent is saved under aDownloaderTmp in the download folder, named after
		// the item's title.
		assertTrue(new File(dir, "aDownloaderTmp/Debian 12.torrent").exists());
		dialog.findViewById(R.id.download_id).performClick();
		client.until("f2.bin queued", () -> tasks().contains("f2.bin"));
		assertTrue(ShadowToast.showedToast(client.app.getString(R.string.download_is_queued)));

		items().showContextMenuForChild(items().getChildAt(1));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The context menu item is found by its id, 36, not by its position. The VIEW intent it
		// starts must carry the item's link.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId() == 36)
				menu.getListView().performItemClick(null, i, 0);
		Intent view = shadowOf(client.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(base + "/page/2", view.getDataString());
	}

	@Test
	public void rssActivityRemovesAFeedFromTheListAndTheStore() throws Exception {
		// RssActivity is started alone here, without the launcher. Its feed list must work the
		// same way.
		activity = Robolectric.buildActivity(RssActivity.class).setup().get();
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
		subscribe("Linux", base + "/feed", null, false);
		subscribe("Other", base + "/empty", null, false);
		quickAction("Linux", R.string.remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Other"), feeds());
		// Database work is idled before reading the store, so the delete has been written.
		client.idleDb();
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		assertEquals(1, db.fetchRss().size());
		assertEquals("Other", db.fetchRss().get(0).rss_setting_title);
	}

	@Test
	public void refusesAFeedWithoutNameOrLinkOrWithABadRegexAndReportsAnEmptyFeed() throws Exception {
		launcher();
		clickMenu(101);
		// The three cases pair by index with the rows of values: an empty name, an empty link, and
		// "(" as a regex, which cannot compile. Each must leave a toast and keep the dialog open.
		int[][] cases = { { R.string.name_cannot_empty }, { R.string.url_not_valid }, { R.string.regex_not_valid } };
		String[][] values = { { "", base + "/feed", null }, { "Linux", "", null }, { "Linux", base + "/feed", "(" } };
		for (int i = 0; i < cases.length; i++) {
			fill(values[i][0], values[i][1], values[i][2], true, false).findViewById(R.id.add_rss_id).performClick();
			idle();
			assertEquals(client.app.getString(cases[i][0]), ShadowToast.getTextOfLatestToast());
			assertNotNull(addDialog());
		}
		// After the database is idled the feed list is still empty, so no refused feed was stored.
		client.idleDb();
		assertTrue(feeds().isEmpty());

		addDialog().findViewById(R.id.cancel_id).performClick();
		idle();
		subscribe("Empty", base + "/empty", null, false);
		int pos = feeds().indexOf("Empty");
		index().getListView().performItemClick(feedRow("Empty"), pos, pos);
		// A feed with no items ends in STATUS_FETCH_ERROR, and its toast ends with rssfeed_empty.
		client.until("the load failed", () -> feed("Empty").getCurrentStatus() == RssFeedSettings.STATUS_FETCH_ERROR);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(client.app.getString(R.string.rssfeed_empty)));
	}

	@Test
	public void thePeriodicCheckNotifiesAndQueuesAnAutoDownloadFeedsNewItemsThroughTheLauncher() throws Exception {
		// The interval is in minutes: "30" becomes 30 * 60 * 1000 = 1,800,000 ms for the repeating
		// alarm.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit().putBoolean("pref_rss_periodic_check_key", true)
				.putString("pref_rss_check_interval_key", "30").commit();
		DroiDownloader launcher = launcher();
		subscribe("Linux", base + "/feed", null, false);
		subscribe("Fedora", base + "/feed", "Fedora", false);
		clickMenu(101);
		// Only the Ubuntu feed turns auto download on. Its filter keeps items 1 and 3, which are
		// f1.bin and f3.bin.
		fill("Ubuntu", base + "/feed", "Ubuntu", false, true).findViewById(R.id.add_rss_id).performClick();
		client.until("Ubuntu listed", () -> feeds().contains("Ubuntu"));

		// RssActivity, from the task list's menu, sends UPDATE_ALARM: BootReceiver sets the alarm
		launcher.getSupportActionBar().getTabAt(0).select();
		idle();
		clickMenu(13);
		Intent rss = shadowOf(launcher).getNextStartedActivity();
		assertEquals(RssActivity.class.getName(), rss.getComponent().getClassName());
		// Building RssActivity from the started intent is what sets the alarm checked below.
		Robolectric.buildActivity(RssActivity.class, rss).setup();
		idle();
		ShadowAlarmManager alarms = shadowOf(client.app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(30 * 60 * 1000, alarm.interval);

		// the alarm's AlarmReceiver starts AlarmService
		shadowOf(client.app.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
		for (int check = 0; check < 2; check++) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			idle();
			Intent service;
			// Other services may have been started before it, so started services are skipped
			// until AlarmService comes up.
			do {
				service = shadowOf(client.app).getNextStartedService();
			} while (!service.getComponent().getClassName().equals(AlarmService.class.getName()));
			Robolectric.buildIntentService(AlarmService.class, service).create().handleIntent();
			Notification n = shadowOf(client.app.getSystemService(NotificationManager.class)).getNotification(6);
			// Notification id 6 must report 3 new items on both passes. Tapping it leads to
			// RssActivity with RSS_NOTIFICATION set.
			assertEquals(client.app.getString(R.string.service_newrssitems_count, 3),
					n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(RssActivity.class.getName(), tap.getComponent().getClassName());
			assertTrue(tap.getBooleanExtra("RSS_NOTIFICATION", false));
			Intent add = shadowOf(client.app).getNextStartedActivity();
			// The second pass runs the same check again. It must not start another AddMultiples
			// activity, so the auto-download feed queues each item only once.
			if (check == 1) {
				// nothing new for the auto-download feed the second time
				assertNull(add);
				break;
			}
			assertEquals("com.TorvoVio.DroiDownloader.AddMultiples", add.getAction());
			Robolectric.buildActivity(DroiDownloader.class, add).setup();
			// The launcher, started with the AddMultiples intent, queues both Ubuntu torrents.
			client.until("both Ubuntu items queued", () -> tasks().size() == 2);
		}
		// a feed whose filter keeps nothing is checked and stored too ("NA" until a first check)
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		for (RssFeedDbItem feed : db.fetchRss())
			assertNotEquals(feed.rss_setting_title, "NA", feed.last_time);
		activity = launcher;
		assertTrue(tasks().containsAll(Arrays.asList("f1.bin", "f3.bin")));
		// Auto-downloaded tasks go into a Subscriptions folder inside the download folder.
		assertEquals(new File(dir, "Subscriptions/f1.bin").getPath(), task("f1.bin").getLocationDir());
	}
}
