/*
 * Checks the settings screens and the service behaviour they steer under Robolectric, with a local
 * HttpServer serving download data and a gzipped IP filter. The settings are driven as a user
 * would: a header is opened, a row clicked, and the dialog filled in. Values are then checked in
 * SharedPreferences, in summaries and in the service's static fields after reloadPreferences or an
 * activity result. Network, power and battery changes are sent as broadcasts, and the service's
 * callbacks are awaited through BoundService. The fake LibTorrent's ranges are reset in setUp, and
 * tearDown releases the latch, stops the server and stops the service.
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
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.uictrls.NumberPicker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings opened from the launcher and the jobs they steer in the service: download
 * conditions, the IP filter, start at boot and exit when complete.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * 64 KiB of zero bytes served for downloads. A finished file must match it byte for byte.
	 */
	private static final byte[] DATA = new byte[64 * 1024];
	/** An IP filter of three ranges, as the online lists write them. */
	private static final String FILTER = "# blocked\nfirst:10.0.0.1-10.0.0.255\r\n"
			+ "second:10.0.1.0-10.0.1.255\nthird:192.168.7.1-192.168.7.99\n";

	private final BoundService client = new BoundService();
	/**
	 * Preferences of the same application the service and the activities use.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(client.app);
	/**
	 * Handed to the data server, and counted down first in tearDown, before the server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Robolectric runs no resetter of a shadow named in robolectric.properties: the ranges of
		// an earlier test are cleared here
		ShadowLibTorrent.reset();
		dir = Files.createTempDirectory("dl").toFile();
		server = BoundService.dataServer(DATA, release);
		// Serves FILTER gzipped, declaring the compressed length.
		server.createContext("/level1.gz", ex -> {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(FILTER.getBytes(StandardCharsets.US_ASCII));
			}
			ex.sendResponseHeaders(200, gz.size());
			ex.getResponseBody().write(gz.toByteArray());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		prefs.edit().putString("pref_default_download_path_key", dir.getPath()).commit();
	}

	@After
	public void tearDown() {
		// Released before server.stop(0) so that no handler is still waiting when the server shuts
		// down.
		release.countDown();
		server.stop(0);
		client.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the header titled title in the settings' header list and returns the page it shows. */
	private static PreferenceFragment open(SettingsActivityHC headers, String title) {
		ListView list = headers.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PreferenceActivity.Header h = (PreferenceActivity.Header) list.getAdapter().getItem(i);
			// Every header whose title matches is clicked, with the title resolved through the
			// activity's resources.
			if (title.equals(h.getTitle(headers.getResources()).toString()))
				list.performItemClick(null, i, i);
		}
		idle();
		// The page shown is taken as the first fragment of the activity's framework
		// FragmentManager.
		return (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
	}

	/** Presses back: from a page to the header list, from the list out of the settings. */
	private static void back(SettingsActivityHC settings) {
		settings.onBackPressed();
		idle();
	}

	/** Clicks the preference's row on the page. */
	private static Preference click(PreferenceFragment page, String key) {
		Preference p = page.findPreference(key);
		// Rows are matched to the preference by identity, not by key.
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p)
				list.performItemClick(null, i, i);
		idle();
		return p;
	}

	/** Types text into the preference's dialog and presses OK. */
	private static void type(PreferenceFragment page, String key, String text) {
		EditTextPreference p = (EditTextPreference) click(page, key);
		p.getEditText().setText(text);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the entry of value in the list preference's dialog. */
	private static void choose(PreferenceFragment page, String key, String value) {
		ListPreference p = (ListPreference) click(page, key);
		((AlertDialog) p.getDialog()).getListView().performItemClick(null, p.findIndexOfValue(value), 0);
		idle();
	}

	/** Waits until the open file picker of p shows folder. */
	private AlertDialog in(Preference p, String folder) throws Exception {
		AlertDialog d = (AlertDialog) ((DialogPreference) p).getDialog();
		TextView shown = (TextView) d.findViewById(R.id.select_dir);
		// Polls the picker's folder label until it reads folder, which also lets its file list
		// catch up.
		client.until("the folder " + folder, () -> folder.equals(shown.getText().toString()));
		return d;
	}

	/** In the open file picker of p, waits for the folder's list and clicks the entry named name. */
	private void pick(Preference p, String folder, String name) throws Exception {
		AlertDialog d = in(p, folder);
		ListView list = (ListView) d.findViewById(R.id.select_file_list_id);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name))
				list.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void theLauncherOpensTheSettingsAndTheServiceTakesTheNewFolderAndActiveDownloads() throws Exception {
		File films = new File(dir, "films");
		assertTrue(films.mkdir());
		client.serve();
		DroiDownloader launcher = Robolectric.buildActivity(DroiDownloader.class).setup().get();
		client.until("the service bound", () -> ReflectionHelpers.getField(launcher, "mService") != null);
		// Menu 500 starts the settings for a result, with request code 204.
		launcher.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(launcher).add(0, 500, 0, ""));
		ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(204, opened.requestCode);
		// The settings are built from the very intent the launcher started.
		SettingsActivityHC settings = Robolectric.buildActivity(SettingsActivityHC.class, opened.intent).setup().get();

		Preference folder = click(open(settings, "General"), "pref_default_download_path_key");
		pick(folder, dir.getPath(), "films");
		// OK is pressed only once the picker shows the films folder.
		in(folder, films.getPath()).findViewById(R.id.select_ok_id).performClick();
		idle();
		assertEquals(films.getPath(), folder.getSummary());
		back(settings);
		PreferenceFragment transfer = open(settings, "Transfer");
		choose(transfer, "pref_max_active_download_key", "3");
		assertEquals("3", transfer.findPreference("pref_max_active_download_key").getSummary());
		back(settings);
		// Clicking the checkbox row turns the periodic check on.
		click(open(settings, "RSS"), "pref_rss_periodic_check_key");
		back(settings);
		// a page only looked at keeps the changes of the others
		open(settings, "Logging");
		back(settings);
		back(settings);

		// The second back from the header list finishes the settings.
		assertTrue(settings.isFinishing());
		// The service still has the value from before (10), so the settings alone do not change
		// it.
		assertEquals(10, DroiDownloaderService.mPrefMaxActiveDownloading);
		// Delivering the result to the launcher makes the service take the new folder and the
		// limit of 3. The launcher keeps the folder with a trailing "/".
		shadowOf(launcher).receiveResult(opened.intent, shadowOf(settings).getResultCode(), null);
		assertEquals(films.getPath(), DroiDownloaderService.mPrefDefaultDownloadPath);
		assertEquals(3, DroiDownloaderService.mPrefMaxActiveDownloading);
		assertEquals(films.getPath() + "/", DroiDownloader.mPrefDefaultDownloadPath);
		// the periodic check now on: BootReceiver sets the RSS alarm
		idle();
		// 60 * 60 * 1000 = 3600000 ms, an hourly repeat.
		assertEquals(60 * 60 * 1000, shadowOf(client.app.getSystemService(AlarmManager.class))
				.peekNextScheduledAlarm().interval);
	}

	@Test
	public void aSpeedLimitFromTheNumberPickerIsStoredAsTheTextTheServiceReads() throws Exception {
		IaDownloaderService service = client.bind();
		SettingsActivityHC settings = Robolectric.buildActivity(SettingsActivityHC.class).setup().get();
		DialogPreference limit = (DialogPreference) click(open(settings, "Transfer"), "pref_download_limit_key");
		AlertDialog d = (AlertDialog) limit.getDialog();
		((NumberPicker) d.findViewById(R.id.numberpicker_ctrl)).setValue(50);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Stored as the text "50", not as an int.
		assertEquals("50", prefs.getString("pref_download_limit_key", null));
		assertEquals("50 " + client.app.getString(R.string.speed_KBps), limit.getSummary());
		service.reloadPreferences();
		// The service reads 50 KB/s as 50 * 1024 = 51200 bytes.
		assertEquals(50 * 1024, DroiDownloaderService.mPrefDownloadLimit);
	}

	@Test
	public void aRandomListeningPortIsAPort() throws Exception {
		prefs.edit().putBoolean("pref_random_port_key", true).commit();
		IaDownloaderService service = client.bind();
		// Each of 30 reloads stores a random port, and every one must fall in 5000..65535.
		for (int i = 0; i < 30; i++) {
			service.reloadPreferences();
			int port = Integer.parseInt(prefs.getString("pref_torrent_port_key", null));
			assertTrue(port + " is not a port", port >= 5000 && port <= 65535);
		}
	}

	@Test
	public void refusedValuesAreNotStored() throws Exception {
		File a = new File(dir, "a.dat"), b = new File(dir, "b.dat");
		Files.write(a.toPath(), FILTER.getBytes(StandardCharsets.US_ASCII));
		Files.write(b.toPath(), FILTER.getBytes(StandardCharsets.US_ASCII));
		// a.dat is the stored filter file, which must survive the refused pick of b.dat below.
		prefs.edit().putString("pref_ip_filtering_path_key", a.getPath()).commit();
		SettingsActivityHC settings = Robolectric.buildActivity(SettingsActivityHC.class).setup().get();

		PreferenceFragment network = open(settings, "Network");
		// Port 0 is refused with a toast.
		type(network, "pref_torrent_port_key", "0");
		assertEquals(client.app.getString(R.string.value_not_valid), ShadowToast.getTextOfLatestToast());
		// 1000 connections is refused as too large, while 999 is accepted.
		type(network, "pref_torrent_max_connection_key", "1000");
		assertEquals(client.app.getString(R.string.max_connections_too_large), ShadowToast.getTextOfLatestToast());
		type(network, "pref_torrent_max_connection_key", "999");
		// The port is still 6890 and not 0, and the accepted 999 is stored.
		assertEquals("6890", prefs.getString("pref_torrent_port_key", null));
		assertEquals("999", prefs.getString("pref_torrent_max_connection_key", null));
		back(settings);

		PreferenceFragment security = open(settings, "Security");
		// An ftp URL is refused, and nothing is stored for it.
		type(security, "pref_ip_filtering_url_key", "ftp://127.0.0.1/level1.gz");
		assertEquals(client.app.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("pref_ip_filtering_url_key", ""));
		// The same path over https is accepted and stored.
		type(security, "pref_ip_filtering_url_key", base.replace("http:", "https:") + "/level1.gz");
		assertEquals(base.replace("http:", "https:") + "/level1.gz", prefs.getString("pref_ip_filtering_url_key", ""));
		// b.dat is picked, then goes away before OK
		Preference file = click(security, "pref_ip_filtering_path_key");
		pick(file, dir.getPath(), "b.dat");
		// b.dat is deleted after it has been picked but before OK is pressed.
		assertTrue(b.delete());
		AlertDialog picker = in(file, dir.getPath());
		picker.findViewById(R.id.select_ok_id).performClick();
		idle();
		assertEquals(client.app.getString(R.string.path_not_valid), ShadowToast.getTextOfLatestToast());
		// The refusal leaves the picker open and keeps a.dat as the stored path.
		assertTrue(picker.isShowing());
		assertEquals(a.getPath(), prefs.getString("pref_ip_filtering_path_key", null));
		back(settings);

		// installed on external storage
		shadowOf(client.app.getPackageManager()).getInternalMutablePackageInfo(client.app.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		// Start at boot is refused with a toast, so the preference stays false.
		click(open(settings, "General"), "pref_auto_start_on_boot_key");
		assertEquals(client.app.getString(R.string.auto_boot_require_internal_installation),
				ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("pref_auto_start_on_boot_key", false));
	}

	@Test
	public void theSinglePageChecksItsValuesToo() throws Exception {
		SettingsActivityHC settings = Robolectric.buildActivity(SettingsActivityHC.class).setup().get();
		// The "All settings" header shows SettingsFragment, which holds every preference on one
		// page.
		PreferenceFragment all = open(settings, "All settings");
		assertTrue(all instanceof SettingsFragment);
		// Non-numeric text is refused like port 0 on the Network page.
		type(all, "pref_torrent_port_key", "abc");
		assertEquals(client.app.getString(R.string.value_not_valid), ShadowToast.getTextOfLatestToast());
		type(all, "pref_torrent_max_connection_key", "1000");
		assertEquals(client.app.getString(R.string.max_connections_too_large), ShadowToast.getTextOfLatestToast());
		type(all, "pref_torrent_port_key", "7000");
		assertEquals("7000", prefs.getString("pref_torrent_port_key", null));
		assertEquals("7000", all.findPreference("pref_torrent_port_key").getSummary().toString());
		// The refused 1000 was not stored: the read returns 200.
		assertEquals("200", prefs.getString("pref_torrent_max_connection_key", "200"));
	}

	private String notification() {
		NotificationManager nm = client.app.getSystemService(NotificationManager.class);
		// The text of the service's notification with id 18.
		return shadowOf(nm).getNotification(18).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private void network(int type, boolean connected) {
		ConnectivityManager cm = client.app.getSystemService(ConnectivityManager.class);
		// A network of the given type, connected or disconnected according to the flag, made the
		// active network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED));
		// Broadcasts the change so the service's connectivity receiver sees it.
		client.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void network(int type) {
		network(type, true);
	}

	@Test
	public void wifiOnlyPausesDownloadsOnAMobileNetworkAndResumesThemOnWifi() throws Exception {
		// Wi-Fi is active before the service binds, so the download starts unrestricted.
		network(ConnectivityManager.TYPE_WIFI);
		IaDownloaderService service = client.bind();
		String url = base + "/hold/a.bin";
		// The task id is the MD5 of its URL and appears in the callback strings awaited below.
		String id = MyUtils.toMd5(url);
		// 0 is the result QueueDownload returns for an accepted task.
		assertEquals(0, service.QueueDownload(url, "a.bin", dir + "/a.bin"));
		client.await("onDownloadProcess " + id + " 3");
		// Policy "1" is the setting under which the mobile network below pauses downloads.
		prefs.edit().putString("pref_use_network_policy", "1").commit();
		service.reloadPreferences();
		network(ConnectivityManager.TYPE_MOBILE);
		client.await("onDownloadPausedOnConditions 1");
		String reason = client.app.getString(R.string.network_restricted);
		// Element 1 of the recorded callback is the reason text.
		assertEquals(reason, client.last("onDownloadPausedOnConditions 1")[1]);
		// The notification joins the paused message and the reason with "-".
		assertEquals(client.app.getString(R.string.download_paused) + "-" + reason, notification());
		// The paused task reports state 8.
		client.await("onDownloadProcess " + id + " 8");
		network(ConnectivityManager.TYPE_WIFI);
		client.await("onDownloadPausedOnConditions 0");
		client.await("onDownloadFinished " + id);
		// After Wi-Fi returns, the download resumes and finishes with every byte served.
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "a.bin").toPath()));
	}

	@Test
	public void aLostNetworkPausesDownloadsWithoutAToast() throws Exception {
		// no free-space alert either (nothing is free under Robolectric)
		prefs.edit().putString("pref_min_free_space_alert_key", "0").commit();
		client.bind();
		// A disconnected mobile network pauses downloads without the Wi-Fi-only policy being set.
		network(ConnectivityManager.TYPE_MOBILE, false);
		client.await("onDownloadPausedOnConditions 1");
		assertEquals(client.app.getString(R.string.network_restricted), client.last("onDownloadPausedOnConditions 1")[1]);
		// The pause shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chargingOnlyPausesDownloadsOnUnplug() throws Exception {
		IaDownloaderService service = client.bind();
		// Turning charging-only on while not plugged in pauses downloads at once on reload.
		prefs.edit().putBoolean("pref_download_charging_only_key", true).commit();
		service.reloadPreferences();
		client.await("onDownloadPausedOnConditions 1");
		client.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		client.await("onDownloadPausedOnConditions 0");
		String url = base + "/hold/b.bin";
		String id = MyUtils.toMd5(url);
		assertEquals(0, service.QueueDownload(url, "b.bin", dir + "/b.bin"));
		client.await("onDownloadProcess " + id + " 3");
		client.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Waits for the second pause callback; the first came before the power was connected.
		client.await("onDownloadPausedOnConditions 1", 2);
		assertEquals(client.app.getString(R.string.charging_restricted), client.last("onDownloadPausedOnConditions 1")[1]);
		client.await("onDownloadProcess " + id + " 8");
	}

	@Test
	public void aLowBatteryPausesDownloadsUntilItIsAboveTheLevel() throws Exception {
		IaDownloaderService service = client.bind();
		// A level of 50 is reported before the limit is enabled.
		battery(50);
		idle();
		prefs.edit().putBoolean("pref_download_battery_level_key", true).putString("pref_battery_limit_key", "20")
				.commit();
		service.reloadPreferences();
		idle();
		// 15 is below the limit of 20, so downloads pause.
		battery(15);
		client.await("onDownloadPausedOnConditions 1");
		// No resume callback has come yet.
		assertEquals(0, client.count("onDownloadPausedOnConditions 0"));
		assertEquals(client.app.getString(R.string.battery_restricted), client.last("onDownloadPausedOnConditions 1")[1]);
		// A level equal to the limit, 20, is enough to resume.
		battery(20);
		client.await("onDownloadPausedOnConditions 0");
	}

	private void battery(int level) {
		client.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	@Test
	public void anIpFilterFileIsImportedIntoTheEngineAndABadLineIsReported() throws Exception {
		File data = new File(dir, "level1.dat");
		// The bad line has only three parts in its start address and is placed before the three
		// good lines.
		Files.write(data.toPath(), ("bad:10.0.0-10.0.0.255\n" + FILTER).getBytes(StandardCharsets.US_ASCII));
		IaDownloaderService service = client.bind();
		prefs.edit().putBoolean("pref_enable_ip_filtering_key", true)
				.putString("pref_ip_filtering_path_key", data.getPath()).commit();
		service.reloadPreferences();
		client.until("the bad line reported",
				() -> client.app.getString(R.string.ip_filter_data_not_valid).equals(ShadowToast.getTextOfLatestToast()));
		client.await("onLoadIpFilterProgress");
		// Progress is reported with 0 ranges.
		assertEquals(0, client.last("onLoadIpFilterProgress")[1]);
		// The good lines after the bad one are not imported either.
		assertTrue(ShadowLibTorrent.ipFilter.isEmpty());

		// nothing was imported, so the mended file is read again
		Files.write(data.toPath(), FILTER.getBytes(StandardCharsets.US_ASCII));
		// Clears the recorded callbacks so the awaits below can only match this reload.
		client.clear();
		service.reloadPreferences();
		client.await("onLoadIpFilterProgress 100");
		assertEquals(3, client.last("onLoadIpFilterProgress 100")[1]);
		// Ranges reach the engine as start-end, with names, the comment line and the CR dropped.
		assertEquals(Arrays.asList("10.0.0.1-10.0.0.255", "10.0.1.0-10.0.1.255", "192.168.7.1-192.168.7.99"),
				ShadowLibTorrent.ipFilter);
	}

	@Test
	public void aWeekOldIpFilterIsUpdatedOnline() throws Exception {
		File data = new File(dir, "level1.dat");
		// Online updating is on, and no filter file exists yet at the path.
		prefs.edit().putBoolean("pref_use_online_filter_key", true).putBoolean("pref_enable_ip_filtering_key", true)
				.putString("pref_ip_filtering_url_key", base + "/level1.gz")
				.putString("pref_ip_filtering_path_key", data.getPath()).commit();
		// Taken before binding, so the update time stored for this download must not be earlier.
		long before = System.currentTimeMillis();
		client.bind();
		// Polls until the file exists and holds FILTER, ungzipped from /level1.gz.
		client.until("the filter file", () -> data.exists()
				&& FILTER.equals(new String(Files.readAllBytes(data.toPath()), StandardCharsets.US_ASCII)));
		assertTrue(prefs.getLong("pref_ip_filtering_last_update", 0) >= before);
		// the new file is imported
		client.await("onLoadIpFilterProgress 100");
		assertEquals(3, client.last("onLoadIpFilterProgress 100")[1]);
	}

	@Test
	public void anIpFilterFilesLastLineIsImportedWithoutALineEnd() throws Exception {
		File data = new File(dir, "level1.dat");
		// trim() removes the final newline, so the third range has no line end.
		Files.write(data.toPath(), FILTER.trim().getBytes(StandardCharsets.US_ASCII));
		IaDownloaderService service = client.bind();
		prefs.edit().putBoolean("pref_enable_ip_filtering_key", true)
				.putString("pref_ip_filtering_path_key", data.getPath()).commit();
		service.reloadPreferences();
		// the whole file read (100%), then the count at the end
		client.await("onLoadIpFilterProgress 100", 2);
		assertEquals(3, client.last("onLoadIpFilterProgress 100")[1]);
	}

	@Test
	public void bootStartsTheServiceOnlyWithStartAtBoot() {
		// Start at boot is not set, so boot starts nothing.
		client.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(client.app).getNextStartedService());

		// Turning on both start at boot and the periodic RSS check makes the same broadcast start
		// the service and schedule the alarm.
		prefs.edit().putBoolean("pref_auto_start_on_boot_key", true).putBoolean("pref_rss_periodic_check_key", true)
				.commit();
		client.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(DroiDownloaderService.class.getName(),
				shadowOf(client.app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(client.app.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// The alarm repeats every 3600000 ms, or one hour.
		assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
	}

	@Test
	public void exitWhenCompleteStopsTheServiceAfterTheLastTask() throws Exception {
		prefs.edit().putBoolean("pref_exit_when_complete_key", true).commit();
		client.serve();
		DroiDownloaderService s = client.controller.get();
		// No screen is bound: the task is queued through the binder without a callback.
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(s.onBind(BoundService.intent()));
		// Holds the database thread, so that the exit it posts waits until the main looper is left alone.
		CountDownLatch db = new CountDownLatch(1);
		// The service's database handler, read by reflection.
		Handler dbHandler = ReflectionHelpers.getField(s, "mOperateDbThreadHandler");
		dbHandler.post(() -> {
			try {
				db.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		// A plain /data download, not a held one.
		assertEquals(0, service.QueueDownload(base + "/data/c.bin", "c.bin", dir + "/c.bin"));
		// Waits for mShutdwonState to reach 2, the state in which the notification below shows the
		// shutdown.
		client.until("the shutdown", () -> (int) ReflectionHelpers.getField(s, "mShutdwonState") == 2);
		assertEquals(client.app.getString(R.string.shutdown_in_progress), notification());
		// Releasing the database thread lets the exit it posts reach the main handler.
		db.countDown();
		Handler main = ReflectionHelpers.getField(s, "mMainHandler");
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s for message 21 on the main handler.
		while (!main.hasMessages(21) && System.currentTimeMillis() < deadline)
			BoundService.sleep(20);
		// 21 stops the service and ends the process
		assertTrue(main.hasMessages(21));
		// The message is removed before it runs, so the test process is not ended.
		main.removeMessages(21);
	}
}
