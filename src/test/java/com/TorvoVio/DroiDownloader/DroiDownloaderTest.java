/*
 * Runs the DroiDownloader launcher in Robolectric against a service created by BoundService.serve,
 * so the activity's own bindService connects to it and files come from BoundService.dataServer.
 * Helpers find the task list, a task's row and its state text, the add-task dialog, the long-press
 * menu and the quick-action bar. Tests pick options items by id, type into the dialog and click,
 * then poll with client.until, which advances the main looper until the list or a row's text shows
 * the expected result. Teardown releases held responses, stops the server, and shuts down the
 * engine and the service.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher as a user drives it: its menus, the add-task dialog, a task's long-press menu and
 * quick-action bar. Files come from a server on 127.0.0.1; torrents go to the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DroiDownloaderTest {
	/**
	 * Left all zeros; the content is only compared byte for byte with what the server sent.
	 */
	private static final byte[] DATA = new byte[64 * 1024];
	/** A one-file torrent, a.bin. */
	private static final String TORRENT = "d4:infod6:lengthi100e4:name5:a.bin"
			+ "12:piece lengthi16384e6:pieces20:01234567890123456789ee";

	private final BoundService client = new BoundService();
	/**
	 * Counted down in tearDown so /hold/ responses still waiting can end.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private File dir;
	private ActivityController<DroiDownloader> controller;
	private DroiDownloader activity;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("dl").toFile();
		// The server is returned unstarted, so it is started on the next line.
		server = BoundService.dataServer(DATA, release);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_default_download_path_key", dir.getPath()).commit();
		// The service must exist before the activity starts so that its bindService connects. No
		// client callback is registered here, so the activity's callback is the only one.
		client.serve();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		client.stop();
	}

	private void start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(DroiDownloader.class, intent).setup();
		activity = controller.get();
		// setup() returns before the service connection arrives; the loop runs the looper until
		// the activity has stored the binder.
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
	}

	private TasksFragment tasks() {
		return (TasksFragment) activity.getSupportFragmentManager().findFragmentByTag("TasksFragment");
	}

	private ListView list() {
		return (ListView) tasks().getView().findViewById(R.id.task_list_id);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Each adapter item is a Torrent, and the list's order is its displayed order, which the
		// sort tests depend on.
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			names.add(((Torrent) list().getAdapter().getItem(i)).getName());
		return names;
	}

	private Torrent task(String name) {
		int pos = names().indexOf(name);
		// Returns null when no task has that name, which lets tests wait for a task to appear or
		// assert it is gone.
		return pos < 0 ? null : (Torrent) list().getAdapter().getItem(pos);
	}

	/** The row of the named task, as the list shows it. */
	private View row(String name) {
		ListView list = list();
		// Idling first lets pending list updates lay out. A child index is the position minus the
		// first visible one, and a row not on screen is built by the adapter instead.
		shadowOf(Looper.getMainLooper()).idle();
		int pos = names().indexOf(name);
		View shown = list.getChildAt(pos - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(pos, null, list);
	}

	/** The row's connection text: the task's state as the user reads it. */
	private String state(String name) {
		Torrent t = task(name);
		// Returns null while the task is missing, so until() keeps waiting instead of failing.
		return t == null ? null : ((TextView) row(name).findViewById(R.id.progress_peers)).getText().toString();
	}

	private void until(String name, int textId) throws Exception {
		String want = client.app.getString(textId);
		client.until(name + " " + want, () -> want.equals(state(name)));
	}

	/** Picks the options item, as the action bar hands it to the activity and its fragments. */
	private void clickMenu(int id) {
		// A RoboMenu item carrying only the id is enough, because the handlers are chosen by item
		// id.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity).add(0, id, 0, ""));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View addTaskDialog() {
		AddTaskFragment dialog = (AddTaskFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("TasksFragment_AddTaskFragment");
		// A dialog that was dismissed or not yet shown counts as absent, so tests can assert it
		// closed by checking for null.
		return dialog == null || !dialog.isVisible() ? null : dialog.getView();
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the add-task dialog from the options menu and fills in the link, name and folder. */
	private View fill(String link, String name, String folder) {
		// Options item 10 opens the dialog, and addTaskDialog then gives its view.
		clickMenu(10);
		View v = addTaskDialog();
		((EditText) v.findViewById(R.id.http_link_id)).setText(link);
		((EditText) v.findViewById(R.id.http_rename_edit_id)).setText(name);
		((EditText) v.findViewById(R.id.download_direcotry_id)).setText(folder);
		return v;
	}

	private void add(String link, String name) {
		// The download button queues the task; idling lets the dialog close and the service call
		// go out.
		fill(link, name, dir.getPath()).findViewById(R.id.http_download_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the task's row and returns the context menu dialog it opens. */
	private AlertDialog longPress(String name) {
		list().showContextMenuForChild(row(name));
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu opens as an AlertDialog, the most recent one Robolectric has seen.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private int position(AlertDialog menu, int textId) {
		// The item is found by its displayed title, so it does not depend on the menu's order;
		// fail throws, so the -1 is never used.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
			if (item.getTitle().toString().equals(client.app.getString(textId)))
				return i;
		}
		fail(client.app.getString(textId) + " not in the menu");
		return -1;
	}

	private MenuItem menuItem(AlertDialog menu, int textId) {
		return (MenuItem) menu.getListView().getAdapter().getItem(position(menu, textId));
	}

	/** Opens the task's quick-action bar with its more_actions button and picks the action. */
	private void quickAction(String name, int textId) {
		row(name).findViewById(R.id.more_actions).performClick();
		// The bar opens as a PopupWindow, the most recent one the shadow recorded.
		View bar = shadowOf(client.app).getLatestPopupWindow().getContentView();
		ArrayList<View> found = new ArrayList<View>();
		bar.findViewsWithText(found, client.app.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		assertFalse(client.app.getString(textId) + " not in the bar", found.isEmpty());
		((View) found.get(0).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithTheTabsAndTheTaskListBoundToTheService() throws Exception {
		start(null);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(4, bar.getTabCount());
		assertTrue(tasks().isVisible());
		assertEquals(client.app.getString(R.string.all_tasks), text(tasks().getView(), R.id.task_tip));
		// Exactly one callback: the activity's, since this test binds no BoundService client.
		RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(client.controller.get(), "mCallbacks");
		assertEquals(1, callbacks.getRegisteredCallbackCount());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 20 must carry a submenu containing item 25, and item 501 must be present.
		assertNotNull(menu.findItem(20).getSubMenu().findItem(25));
		assertNotNull(menu.findItem(501));
	}

	@Test
	public void addsAnHttpTaskThatDownloadsAndFinishes() throws Exception {
		start(null);
		View dialog = fill("", "a.bin", dir.getPath());
		dialog.findViewById(R.id.http_download_id).performClick();
		// An empty link is refused with a toast and the dialog stays open for another try.
		assertEquals(client.app.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());
		assertNotNull(addTaskDialog());

		// The folder sub does not exist yet; the download still lands in it, as the read below
		// shows.
		File folder = new File(dir, "sub");
		((EditText) dialog.findViewById(R.id.http_link_id)).setText(base + "/data/a.bin");
		((EditText) dialog.findViewById(R.id.download_direcotry_id)).setText(folder.getPath());
		dialog.findViewById(R.id.http_download_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An accepted link closes the dialog.
		assertNull(addTaskDialog());
		until("a.bin", R.string.status_http_downloaded);
		assertArrayEquals(DATA, Files.readAllBytes(new File(folder, "a.bin").toPath()));
		// The finished report leaves the retry mark (-1 for HTTP) out of the ETA slot, which holds
		// the connected peers.
		assertEquals(0, task("a.bin").getPeersConnected());
		// done within the first second, it still shows its size
		assertEquals(MyUtils.fileSizeToString(DATA.length), text(row("a.bin"), R.id.progress_size));
	}

	@Test
	public void addsTorrentsByMagnetLinkAndByALocalTorrentFile() throws Exception {
		// ISO-8859-1 writes each char of the string as one byte.
		Files.write(new File(dir, "a.torrent").toPath(), TORRENT.getBytes("ISO-8859-1"));
		start(null);
		// The magnet's dn value My+Film is what the list shows as the task name while metadata
		// downloads.
		add("magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=My+Film", "");
		until("My Film", R.string.status_downloading_metadata);

		// the local file is picked in the dialog's file picker, which lists the folder's .torrent files
		View dialog = fill("", "", dir.getPath());
		dialog.findViewById(R.id.browse_local_torrent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FilePickerFragment picker = (FilePickerFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("AddTaskFragment_BrowseLocal");
		ListView files = (ListView) picker.getView().findViewById(R.id.browse_file_list_id);
		// folders first: the service's aDownloaderTmp, then a.torrent
		client.until("a.torrent listed", () -> files.getAdapter().getCount() == 2);
		assertEquals("a.torrent", ((File) files.getAdapter().getItem(1)).getName());
		// Position 1 is a.torrent, after the folder listed first.
		files.performItemClick(null, 1, 1);
		picker.getView().findViewById(R.id.browse_ok_id).performClick();
		// OK puts the picked file's path in the link field and its name in the name field.
		assertEquals(new File(dir, "a.torrent").getPath(), text(dialog, R.id.http_link_id));
		assertEquals("a.torrent", text(dialog, R.id.http_rename_edit_id));
		dialog.findViewById(R.id.http_download_id).performClick();
		client.until("a.bin downloading", () -> task("a.bin") != null
				&& task("a.bin").getStatusCode() == TorrentStatus.Downloading);
		// The torrent's location is the folder given in the dialog.
		assertEquals(dir.getPath(), task("a.bin").getLocationDir());
	}

	@Test
	public void categoriesSortAndABulkPauseActOnTheChosenTasks() throws Exception {
		start(null);
		add(base + "/data/a.bin", "a.bin");
		// Both /hold/ tasks stop after half plus one KB and stay in progress until tearDown
		// releases them.
		add(base + "/hold/b.bin", "b.bin");
		add(base + "/hold/c.bin", "c.bin");
		until("a.bin", R.string.status_http_downloaded);
		until("c.bin", R.string.status_http_downloading);
		// Item 22 shows only b.bin and c.bin, the two tasks still in progress.
		clickMenu(22);
		client.until("downloading only", () -> names().size() == 2 && !names().contains("a.bin"));
		// Items 40 and 31 reorder the list, the first giving c.bin, b.bin and the second b.bin,
		// c.bin.
		clickMenu(40);
		assertEquals(Arrays.asList("c.bin", "b.bin"), names());
		clickMenu(31);
		assertEquals(Arrays.asList("b.bin", "c.bin"), names());

		// Item 50 starts the task action mode, and item 10 of its menu pauses both tasks, which
		// takes them off the list.
		clickMenu(50);
		android.support.v7.view.ActionMode mode = ReflectionHelpers.getField(tasks(), "mTaskActionMode");
		assertTrue(mode.getMenu().performIdentifierAction(10, 0));
		client.until("both paused and out of the downloading list", () -> names().isEmpty());
		// Item 24 lists the two paused tasks, and item 25 lists only the finished a.bin.
		clickMenu(24);
		client.until("paused", () -> names().size() == 2);
		assertEquals(client.app.getString(R.string.status_paused), state("b.bin"));
		clickMenu(25);
		client.until("downloaded", () -> names().equals(Arrays.asList("a.bin")));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onTabletsTheCategoryListSwitchesTheCategory() throws Exception {
		start(null);
		add(base + "/data/a.bin", "a.bin");
		until("a.bin", R.string.status_http_downloaded);
		ListView categories = ((TaskIndexFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("TaskIndexFragment")).getListView();
		// Row 3 sets the tip to the paused-tasks title, and row 4 lists the finished a.bin.
		categories.performItemClick(null, 3, 3);
		assertEquals(client.app.getString(R.string.paused_tasks), text(tasks().getView(), R.id.task_tip));
		categories.performItemClick(null, 4, 4);
		client.until("downloaded", () -> names().equals(Arrays.asList("a.bin")));
	}

	@Test
	public void aTasksLongPressMenuAndQuickBarPauseResumeAndRemoveIt() throws Exception {
		start(null);
		add(base + "/hold/h.bin", "h.bin");
		until("h.bin", R.string.status_http_downloading);
		AlertDialog menu = longPress("h.bin");
		menu.getListView().performItemClick(null, position(menu, R.string.pause_torrent), 0);
		until("h.bin", R.string.status_paused);

		// The resume sends a Range request, which dataServer answers with the rest of the file
		// instead of holding, so the download completes.
		quickAction("h.bin", R.string.resume_torrent);
		until("h.bin", R.string.status_http_downloaded);
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "h.bin").toPath()));

		quickAction("h.bin", R.string.remove_task);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(task("h.bin"));
		client.idleDb();
		// The task's database row is deleted as well as its list entry.
		assertNull(client.row(MyUtils.toMd5(base + "/hold/h.bin")));
	}

	@Test
	public void aTasksStopTakesItOffTheList() throws Exception {
		Files.write(new File(dir, "a.torrent").toPath(), TORRENT.getBytes("ISO-8859-1"));
		start(null);
		add(new File(dir, "a.torrent").getPath(), "");
		client.until("a.bin downloading", () -> task("a.bin") != null
				&& task("a.bin").getStatusCode() == TorrentStatus.Downloading);
		// Stopping takes the torrent off the list once the database thread has run.
		quickAction("a.bin", R.string.stop_task);
		client.idleDb();
		assertNull(task("a.bin"));
	}

	@Test
	public void aTorrentsMagnetLinkIsSharedAndItsReannounceIsHandled() throws Exception {
		Files.write(new File(dir, "a.torrent").toPath(), TORRENT.getBytes("ISO-8859-1"));
		start(null);
		add(new File(dir, "a.torrent").getPath(), "");
		client.until("a.bin", () -> task("a.bin") != null && task("a.bin").isActive());
		quickAction("a.bin", R.string.share_magnet_link);
		// Sharing starts a chooser activity; the loop waits until one is started.
		client.until("the share chooser", () -> shadowOf(client.app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(client.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the torrent's magnet link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("magnet:?xt=urn:btih:"));

		// a handled context item stops there, as the task's other actions do
		MenuItem reannounce = menuItem(longPress("a.bin"), R.string.reanounce);
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, reannounce));
	}

	@Test
	public void theAddTaskIntentOpensTheDialogFilledIn() throws Exception {
		// An AddTask intent with name and url extras opens the add-task dialog with those values
		// filled in.
		start(new Intent("com.TorvoVio.DroiDownloader.AddTask").putExtra("name", "x.bin")
				.putExtra("url", base + "/data/x.bin"));
		assertEquals(base + "/data/x.bin", text(addTaskDialog(), R.id.http_link_id));
		assertEquals("x.bin", text(addTaskDialog(), R.id.http_rename_edit_id));
		// A new intent arriving while the activity is paused refills the open dialog with the new
		// name.
		controller.pause().newIntent(new Intent("com.TorvoVio.DroiDownloader.AddTask").putExtra("name", "y.bin")
				.putExtra("url", base + "/data/y.bin")).resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("y.bin", text(addTaskDialog(), R.id.http_rename_edit_id));
	}

	@Test
	public void aTaskOpensItsDetailsAndTheirRemovalReloadsTheList() throws Exception {
		start(null);
		add(base + "/data/a.bin", "a.bin");
		add(base + "/data/b.bin", "b.bin");
		until("a.bin", R.string.status_http_downloaded);
		until("b.bin", R.string.status_http_downloaded);
		int pos = names().indexOf("a.bin");
		// Clicking a row starts TaskDetailsActivity for a result, passing the task as a parcel.
		list().performItemClick(row("a.bin"), pos, pos);
		Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.TorvoVio.DroiDownloader.TaskDetailsActivity", details.getComponent().getClassName());
		assertEquals("a.bin", ((Torrent) details.getParcelableExtra("DETAILS_TORRENT")).getName());
		// the details screen removes the task and reports RESULT_OK
		IaDownloaderService service = ReflectionHelpers.getField(activity, "mService");
		assertEquals(0, service.CancelDownload(MyUtils.toMd5(base + "/data/a.bin"), 0));
		// A RESULT_OK from the details screen makes the list load again without the removed task.
		shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
		client.until("the list loaded again", () -> names().equals(Arrays.asList("b.bin")));
	}
}
