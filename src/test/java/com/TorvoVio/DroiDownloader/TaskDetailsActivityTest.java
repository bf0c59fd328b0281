/*
 * Drives the task details screen end to end under Robolectric. It starts the launcher against a
 * bound engine service, adds tasks through its add dialog and opens the screen by tapping a list
 * row. It then works the screen's tabs, options menu and dialogs, and checks what reaches the
 * engine through the service's recorded reports (file priorities, tracker urls, alerts) and what
 * the launcher's list shows afterwards. Many helpers look fragments, fields and views up again on
 * each call, so they keep working after the screen is rebuilt.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.uictrls.TabsAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The task details screen as a user reaches it: a row tap in the launcher's task list, then the
 * screen Robolectric starts from that tap. Torrents are files the test writes (TorrentServiceTest's
 * Album: a.mp3, b/c.txt, d.jpg), held by the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsActivityTest {
	/**
	 * Shared service harness: its app context holds the preferences and popup windows, and its
	 * until, await and last calls are how each test reads the engine's reports.
	 */
	private final BoundService client = new BoundService();
	private File dir;
	private DroiDownloader main;
	/**
	 * Kept so a test can deliver a new intent to the running screen or recreate it.
	 */
	private ActivityController<TaskDetailsActivity> controller;
	private TaskDetailsActivity details;
	/**
	 * The intent the launcher started the screen with, passed back through receiveResult so the
	 * launcher sees the screen return.
	 */
	private Intent intent;

	@Before
	public void setUp() throws Exception {
		// under external storage, where the FileProvider serves files from
		dir = new File(Environment.getExternalStorageDirectory(), "details");
		// mkdirs returns false when the folder already exists, so setup fails unless storage
		// starts without it.
		assertTrue(dir.mkdirs());
		// commit writes synchronously, so the launcher reads this download path as soon as it is
		// built.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_default_download_path_key", dir.getPath()).commit();
		client.bind();
		main = Robolectric.buildActivity(DroiDownloader.class).setup().get();
		// Tasks can only be added once the launcher's service field is set, read here by
		// reflection.
		client.until("the launcher bound", () -> ReflectionHelpers.getField(main, "mService") != null);
	}

	@After
	public void tearDown() {
		client.stop();
	}

	private ListView list() {
		// The fragment is looked up by tag on each call, so the list follows whatever view the
		// fragment holds now.
		TasksFragment tasks = (TasksFragment) main.getSupportFragmentManager().findFragmentByTag("TasksFragment");
		return (ListView) tasks.getView().findViewById(R.id.task_list_id);
	}

	private int position(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (((Torrent) list().getAdapter().getItem(i)).getName().equals(name))
				return i;
		// -1 means absent; callers test it with >= 0 or < 0 before indexing.
		return -1;
	}

	/** Adds a task through the launcher's add dialog, as a user types its link. */
	private void add(String link, String name) {
		// A menu item with id 10, built on a throwaway RoboMenu, is fed to the launcher's option
		// handler to open the add dialog.
		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main).add(0, 10, 0, ""));
		// Runs the pending fragment transaction; without it the dialog's fragment is not found by
		// its tag.
		idle();
		View v = ((AddTaskFragment) main.getSupportFragmentManager()
				.findFragmentByTag("TasksFragment_AddTaskFragment")).getView();
		((EditText) v.findViewById(R.id.http_link_id)).setText(link);
		((EditText) v.findViewById(R.id.http_rename_edit_id)).setText(name);
		((EditText) v.findViewById(R.id.download_direcotry_id)).setText(dir.getPath());
		v.findViewById(R.id.http_download_id).performClick();
		// Lets the launcher handle the click's posted work before the caller starts waiting on the
		// list.
		idle();
	}

	/** Adds the Album torrent and waits until the list shows it downloading; returns its hash. */
	private String addAlbum() throws Exception {
		File file = new File(dir, "album.torrent");
		// Writes the torrent into the download folder; the returned hash keys the engine reports
		// read later.
		String hash = TorrentServiceTest.torrent(file, "x");
		add(file.getPath(), "");
		// position is tested first because status indexes the adapter with it and would fail on
		// -1.
		client.until("Album downloading", () -> position("Album") >= 0 && status("Album") == TorrentStatus.Downloading);
		return hash;
	}

	/** Taps the task's row and starts the screen the tap asks for. */
	private void open(String name) throws Exception {
		int pos = position(name);
		// A fresh row view is built for the click; the launcher answers by starting the details
		// screen for a result, which is then taken from the shadow.
		list().performItemClick(list().getAdapter().getView(pos, null, list()), pos, pos);
		intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup runs the screen through create, start and resume before the service binding is
		// awaited.
		controller = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup();
		details = controller.get();
		client.until("the details bound", () -> ReflectionHelpers.getField(details, "mService") != null);
	}

	private TabsAdapter tabs() {
		return ReflectionHelpers.getField(details, "mTabsAdapter");
	}

	private Fragment tab(String tag) {
		return tabs().getItemByTag(tag);
	}

	private String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	private void idle() {
		// Runs every task queued on the main looper, such as fragment commits and dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the screen builds it now (in appcompat's menu, as the action bar shows it). */
	private Menu menu() {
		// Built anew on each call, so titles and items reflect the screen's state at that moment.
		Menu menu = new MenuBuilder(details);
		details.onCreateOptionsMenu(menu);
		return menu;
	}

	private MenuItem item(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id) return item;
			// Searches one submenu level only.
			if (item.hasSubMenu() && item.getSubMenu().findItem(id) != null) return item.getSubMenu().findItem(id);
		}
		// Callers get null for a missing item: title returns null for it, pick would pass it on.
		return null;
	}

	private TorrentStatus status(String name) {
		return ((Torrent) list().getAdapter().getItem(position(name))).getStatusCode();
	}

	private void pick(int id) {
		details.onOptionsItemSelected(item(menu(), id));
		idle();
	}

	private String title(int id) {
		MenuItem item = item(menu(), id);
		return item == null ? null : item.getTitle().toString();
	}

	/** The priorities of the engine's last files report. */
	private int[] priorities(String hash) {
		Object[] files = client.last("onTorrentFilesProcessEx " + hash);
		// Element 5 of the report holds one priority per file in torrent order, e.g. {1, 4, 1} for
		// a.mp3, b/c.txt, d.jpg.
		return files == null ? null : (int[]) files[5];
	}

	/** The tracker urls of the engine's last trackers report. */
	private String[] trackers(String hash) {
		Object[] status = client.last("onTorrentTrackerStatusEx " + hash);
		// Element 1 of the report holds the tracker urls.
		return status == null ? null : (String[]) status[1];
	}

	/** The open select-files dialog's view, inside the folder Album. */
	private View selector(String tag) {
		View v = ((SelectFilesFragment) details.getSupportFragmentManager().findFragmentByTag(tag)).getView();
		ListView rows = v.findViewById(R.id.select_tfiles_list_id);
		// If the first row is not a.mp3 the dialog still shows the root, and a click on row 0
		// enters the folder.
		if (!name(rows, 0).equals("a.mp3"))
			rows.performItemClick(null, 0, 0);
		return v;
	}

	private String name(ListView rows, int pos) {
		return ((TextView) rows.getAdapter().getView(pos, null, rows).findViewById(R.id.result_title)).getText().toString();
	}

	/** Clicks the check box of the selector's row of the named file. */
	private void check(View selector, String name) {
		ListView rows = selector.findViewById(R.id.select_tfiles_list_id);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (name(rows, i).equals(name)) {
				// The check box belongs to a freshly built view of that row; the click toggles the
				// file's selection.
				rows.getAdapter().getView(i, null, rows).findViewById(R.id.result_check).performClick();
				return;
			}
		// A name not in the selector fails the test instead of silently clicking nothing.
		fail(name + " not in the selector");
	}

	@Test
	public void aTorrentsDetailsShowWhatTheServiceReported() throws Exception {
		String hash = addAlbum();
		open("Album");
		// A torrent gets six tabs; the http test below expects one.
		assertEquals(6, tabs().getCount());
		assertNotNull(tab("logs"));
		client.until("general", () -> text(tab("general"), R.id.torrent_name).equals("Album"));
		assertEquals(hash, text(tab("general"), R.id.torrent_hash));
		ListView files = list(tab("files"), R.id.select_tfiles_list_id);
		client.until("files", () -> files.getAdapter().getCount() == 3);
		ListView trackers = list(tab("trackers"), R.id.tracker_list_id);
		client.until("trackers", () -> trackers.getAdapter().getCount() == 2);
		// Four pieces of 16 KB, none completed, for the written album.
		client.until("pieces", () -> text(tab("pieces"), R.id.pieces_tip_id).equals("Completed:0/4 x16.00 KB"));
		assertEquals("50.10 KB", text(tab("general"), R.id.torrent_size));

		// a search asked for on this screen goes to the search screen
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "songs"));
		Intent search = shadowOf(details).getNextStartedActivity();
		assertEquals("com.TorvoVio.DroiDownloader.SearchActivity", search.getComponent().getClassName());
		assertEquals("songs", search.getStringExtra("SEARCH_KEYWORKD"));
		// a search that starts the screen afresh carries no task, and goes there too
		details = Robolectric.buildActivity(TaskDetailsActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "films")).setup().get();
		((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		assertEquals("films", shadowOf(details).getNextStartedActivity().getStringExtra("SEARCH_KEYWORKD"));
	}

	@Test
	public void aFilesPriorityAndTheSelectedFilesReachTheEngine() throws Exception {
		String hash = addAlbum();
		open("Album");
		ListView files = list(tab("files"), R.id.select_tfiles_list_id);
		// the torrent's info lists the files (Off) before the engine reports their priorities
		client.until("files as reported", () -> files.getAdapter().getCount() == 3
				&& ((TorrentFile) files.getAdapter().getItem(1)).getPriority() == Priority.Low);
		// b/c.txt: Low (1) -> Normal (4)
		files.getAdapter().getView(1, null, files).findViewById(R.id.more_actions).performClick();
		// The more-actions click raises b/c.txt from 1 to 4; the others stay at 1.
		client.until("files 1,4,1", () -> Arrays.equals(new int[] { 1, 4, 1 }, priorities(hash)));
		// d.jpg, never touched, keeps downloading once the task is paused and resumed
		pick(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		client.until("paused", () -> status("Album") == TorrentStatus.Paused);
		pick(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		client.until("running", () -> status("Album") == TorrentStatus.Downloading);
		// Clearing the record first makes await return a report sent after the resume, not the one
		// already seen.
		client.clear();
		client.await("onTorrentFilesProcessEx " + hash);
		assertArrayEquals(new int[] { 1, 4, 1 }, priorities(hash));

		tab("files").getView().findViewById(R.id.select_tree_id).performClick();
		idle();
		View selector = selector("TorrentFilesFragment_SelectFilesFragment");
		// Toggles d.jpg off, so the engine's next report drops it to 0 and the files tab shows it
		// Off.
		check(selector, "d.jpg");
		selector.findViewById(R.id.select_tfiles_download_id).performClick();
		client.until("files 1,4,0", () -> Arrays.equals(new int[] { 1, 4, 0 }, priorities(hash)));
		client.until("d.jpg shown off", () -> ((TorrentFile) files.getAdapter().getItem(2)).getPriority() == Priority.Off);

		// a tap opens the file, locate opens its folder
		files.performItemClick(null, 0, 0);
		Intent view = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The path after external mirrors dir under external storage, set up in setUp, plus the
		// torrent's Album folder.
		assertEquals("content://com.TorvoVio.DroiDownloader.provider/external/details/Album/a.mp3", view.getDataString());
		tab("files").getView().findViewById(R.id.file_browse_local).performClick();
		Intent locate = shadowOf(details).getNextStartedActivity();
		assertEquals("com.TorvoVio.DroiDownloader.FilesActivity", locate.getComponent().getClassName());
		assertEquals(dir.getPath(), locate.getStringExtra("INIT_DIR"));

		// sorted by size from the sort bar, largest first
		tab("files").getView().findViewById(R.id.file_sort_id).performClick();
		ArrayList<View> found = new ArrayList<View>();
		// The sort menu is the app's latest popup; its size entry is found by the two joined
		// strings and the click goes to the entry's parent row.
		shadowOf(client.app).getLatestPopupWindow().getContentView().findViewsWithText(found,
				details.getString(R.string.normal_sort) + details.getString(R.string.sort_by_size), View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		// Largest first puts d.jpg at the top and c.txt last.
		assertEquals("d.jpg", ((TorrentFile) files.getAdapter().getItem(0)).getName());
		assertEquals("c.txt", ((TorrentFile) files.getAdapter().getItem(2)).getName());
	}

	@Test
	public void trackersAreAddedAndRemovedButNotEmpty() throws Exception {
		String hash = addAlbum();
		open("Album");
		ListView trackers = list(tab("trackers"), R.id.tracker_list_id);
		client.until("trackers", () -> trackers.getAdapter().getCount() == 2);
		tab("trackers").getView().findViewById(R.id.edit_trackers_id).performClick();
		idle();
		View edit = ((EditTrackersFragment) details.getSupportFragmentManager().findFragmentByTag("EditTrackersFragment")).getView();
		edit.findViewById(R.id.add_tracker_id).performClick();
		// Adding with the url field still empty is refused with a toast.
		assertTrue(ShadowToast.showedToast(details.getString(R.string.tracker_url_cannot_empty)));
		((EditText) edit.findViewById(R.id.tracker_url_id)).setText("http://t3/announce");
		((EditText) edit.findViewById(R.id.tracker_tier_id)).setText("2");
		edit.findViewById(R.id.add_tracker_id).performClick();
		ListView rows = edit.findViewById(R.id.tracker_list_id);
		// Row 0 is selected and deleted before set, so the engine ends with the second original
		// tracker plus the added one.
		rows.performItemClick(null, 0, 0);
		edit.findViewById(R.id.del_tracker_id).performClick();
		edit.findViewById(R.id.set_tracker_id).performClick();
		client.until("trackers t2, t3", () -> Arrays.equals(new String[] { "http://t2/announce", "http://t3/announce" },
				trackers(hash)));
	}

	@Test
	public void theMenuPausesResumesStopsAndDeletes() throws Exception {
		String hash = addAlbum();
		// A second task, kept so the delete path can be run after Album is stopped.
		add("magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=Film", "");
		client.until("Film", () -> position("Film") >= 0);
		open("Album");
		assertEquals(details.getString(R.string.stop_task), title(TaskDetailsActivity.MENU_STOP_ID));
		pick(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		client.until("paused", () -> status("Album") == TorrentStatus.Paused);
		assertEquals(details.getString(R.string.resume_torrent), title(TaskDetailsActivity.MENU_PAUSE_RESUME_ID));
		pick(TaskDetailsActivity.MENU_PAUSE_RESUME_ID);
		client.until("running", () -> status("Album") == TorrentStatus.Downloading);
		// stop: the engine and the store let the task go
		pick(TaskDetailsActivity.MENU_STOP_ID);
		// setDetailsTorrent returning 0 is the probe that the engine no longer holds Album.
		client.until("Album out of the engine", () -> client.service.setDetailsTorrent(hash, null) == 0);
		// Lets the database work finish before the store row is checked.
		client.idleDb();
		assertNull(client.row(hash));
		// back in the launcher (no result), its list no longer shows the stopped task
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		client.until("Album off the list", () -> position("Album") < 0);

		open("Film");
		pick(TaskDetailsActivity.MENU_DELETE_ALL_ID);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(details.isFinishing());
		// The screen's own result code goes back, so the launcher refreshes the same way a real
		// return would.
		shadowOf(main).receiveResult(intent, shadowOf(details).getResultCode(), null);
		// Album was stopped and Film deleted, so the list ends empty.
		client.until("the list loaded again", () -> list().getAdapter().getCount() == 0);
	}

	@Test
	public void previewModeOnOneFileAndPlayNowStartThePlayer() throws Exception {
		String hash = addAlbum();
		open("Album");
		// the selector opens with the files the screen holds once the service has reported them
		client.until("files", () -> ((TorrentFileListAdapter) ReflectionHelpers.getField(details, "mTorrentFileListAdapter")).getCount() == 3);
		pick(TaskDetailsActivity.MENU_PREVIEW_NOW_ID);
		// the screen turns while the selector is open
		details = controller.recreate().get();
		client.until("files again", () -> ((TorrentFileListAdapter) ReflectionHelpers.getField(details, "mTorrentFileListAdapter")).getCount() == 3);
		View selector = selector("TaskDetails_SelectFilesFragment");
		selector.findViewById(R.id.select_tfiles_download_id).performClick();
		// The first confirm is refused with a toast while the selection is not a single file.
		assertTrue(ShadowToast.showedToast(details.getString(R.string.select_one_file_to_play)));
		check(selector, "a.mp3");
		// After both toggles only b/c.txt stays selected, so the engine reports {0, 1, 0}.
		check(selector, "d.jpg");
		selector.findViewById(R.id.select_tfiles_download_id).performClick();
		client.until("files 0,1,0", () -> Arrays.equals(new int[] { 0, 1, 0 }, priorities(hash)));
		client.until("preview on", () -> details.getString(R.string.disable_preview).equals(title(TaskDetailsActivity.MENU_PREVIEW_NOW_ID)));
		pick(TaskDetailsActivity.MENU_PREVIEW_NOW_ID);
		client.until("preview off", () -> details.getString(R.string.enable_preview).equals(title(TaskDetailsActivity.MENU_PREVIEW_NOW_ID)));

		pick(TaskDetailsActivity.MENU_PLAY_NOW_ID);
		selector = selector("TaskDetails_SelectFilesFragment");
		selector.findViewById(R.id.select_tfiles_download_id).performClick();
		Intent player = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		// The player gets the asserted local url, whose last part is the task's hash.
		assertEquals("http://127.0.0.1:8125/live_torrent=" + hash, player.getDataString());
		assertEquals("video/mkv", player.getType());
	}

	@Test
	public void anHttpTasksDetailsShowTheGeneralTabWithItsUrl() throws Exception {
		// Port 0 lets the system pick a free port, read back below for the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Each request gets 100 zero bytes with a matching length, so the task can finish.
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write(new byte[100]);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.bin";
			add(url, "a.bin");
			// The screen is opened only once the download has finished, so the test covers a
			// finished http task.
			client.until("a.bin done", () -> position("a.bin") >= 0 && status("a.bin") == TorrentStatus.Finished);
			open("a.bin");
			assertEquals(1, tabs().getCount());
			// the framework selects the first tab as it is added, Robolectric's TabHost does not
			((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTab(0);
			client.until("the url", () -> text(tab("general"), R.id.torrent_comment).equals(url));
			assertEquals("a.bin", text(tab("general"), R.id.torrent_name));
			// An http task has no hash, so the hash label is hidden.
			assertEquals(View.INVISIBLE, tab("general").getView().findViewById(R.id.torrent_hash_label).getVisibility());

			// a finished task is downloaded again through the launcher's add dialog
			pick(TaskDetailsActivity.MENU_REDOWNLOAD_ID);
			Intent again = shadowOf(details).getNextStartedActivity();
			assertEquals("com.TorvoVio.DroiDownloader.AddTask", again.getAction());
			assertEquals(DroiDownloader.class.getName(), again.getComponent().getClassName());
			assertEquals(url, again.getStringExtra("url"));
			// Asking to download again hands the url to the launcher and closes this screen.
			assertTrue(details.isFinishing());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server bound.
			server.stop(0);
		}
	}

	@Test
	public void theLogShowsTheEnginesAlertsAndStartsAgainWhenCleared() throws Exception {
		addAlbum();
		open("Album");
		pick(TaskDetailsActivity.MENU_RECHECK_ID);
		client.until("recheck logged", () -> text(tab("logs"), R.id.log_view_id).endsWith("Album checked: 0 pieces\r\n"));
		View log = tab("logs").getView();
		// Pausing the scroll holds the log view while new alerts arrive.
		log.findViewById(R.id.pause_scroll_id).performClick();
		pick(TaskDetailsActivity.MENU_REANOUNCE_ID);
		client.await("onAlert", 3);
		// The three alerts awaited above have not been shown yet, so the last line is still the
		// recheck.
		assertTrue(text(tab("logs"), R.id.log_view_id).endsWith("Album checked: 0 pieces\r\n"));
		// Resuming the scroll shows the alerts held back, ending with the announce line.
		log.findViewById(R.id.pause_scroll_id).performClick();
		assertTrue(text(tab("logs"), R.id.log_view_id).endsWith("announce to http://t2/announce\r\n"));

		// a full log, cleared, keeps each new line
		DetailsFragment.LogFragment logs = (DetailsFragment.LogFragment) tab("logs");
		// Sixty lines fill the log before it is cleared, so the lines added after clearing show
		// whether it starts over.
		for (int i = 0; i < 60; i++) logs.AddLog(0, 0, null, i + "\r\n");
		log.findViewById(R.id.clear_logs_id).performClick();
		assertEquals("", text(logs, R.id.log_view_id));
		logs.AddLog(0, 0, null, "a\r\n");
		logs.AddLog(0, 0, null, "b\r\n");
		// Both new lines are kept in order after the clear.
		assertEquals("a\r\nb\r\n", text(logs, R.id.log_view_id));
	}
}
