/*
 * Drives the file browser through Robolectric, both in FilesActivity and in the launcher's Files
 * tab, over a small tree written into the default save path before each test. setUp fills that
 * tree and starts the service helper, and start() launches an activity and waits for it to bind to
 * the service. The helpers browser(), list(), rows() and tap() then read and click the
 * FileBrowserFragment's list by file name. Each test ends on the visible state, a started intent,
 * a toast, a stored preference or a task in the task list. tearDown stops the service helper after
 * each test.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The file browser as a user drives it, in FilesActivity and in the launcher's Files tab, on
 * folders made under the app's external files folder (which the FileProvider serves).
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/** Three files of one torrent, Album: a.mp3, c.txt, d.jpg. */
	private static final String TORRENT = "d4:infod5:filesl"
			+ "d6:lengthi1000e4:pathl5:a.mp3ee" + "d6:lengthi200e4:pathl5:c.txtee" + "d6:lengthi3000e4:pathl5:d.jpgee"
			+ "e4:name5:Album12:piece lengthi16384e6:pieces20:01234567890123456789ee";

	/** The download folder as the list shows it (the service keeps its aDownloaderTmp there). */
	private static final String[] TOP = { "aDownloaderTmp ", "sub ", "b.bin 2.00 KB" };

	/**
	 * Shared test helper for the service; every wait, callback record and database check in this
	 * class goes through it.
	 */
	private final BoundService client = new BoundService();
	private File dir;
	/**
	 * Set by start() so a test can drive the lifecycle of the activity it last started, for
	 * example to destroy it and check what it saved.
	 */
	private ActivityController<? extends FragmentActivity> controller;
	private FragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		// The tree lives in the app's default save path, so the browser opens here when no folder
		// was kept or given: sub/a.txt (5 bytes) and b.bin (2048 bytes, shown as 2.00 KB).
		dir = new File(MyUtils.getDefaultSavePath(client.app));
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "sub/a.txt").toPath(), new byte[5]);
		Files.write(new File(dir, "b.bin").toPath(), new byte[2048]);
		client.serve();
	}

	@After
	public void tearDown() {
		client.stop();
	}

	/**
	 * Both fields are replaced on each call, so after a second start() the helpers read the new
	 * activity. Returns only after the activity's mService field, read by reflection, is non-null.
	 */
	private <T extends FragmentActivity> T start(Class<T> cls, Intent intent) throws Exception {
		ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
		controller = started;
		activity = started.get();
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
		return started.get();
	}

	private FileBrowserFragment browser() {
		// The browser is looked up by its fragment tag on every call, so the helpers still work
		// after the activity rebuilds its fragments.
		return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("FileBrowserFragment");
	}

	private ListView list() {
		return (ListView) browser().getView().findViewById(R.id.browse_file_list_id);
	}

	/** The rows of the list as they show: name and size. */
	private List<String> rows() {
		// Each row is built fresh with a null convertView, so no recycled view can leak an old
		// text. A folder has an empty size, which is why it reads as "sub " with a trailing space.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = list().getAdapter().getView(i, null, list());
			rows.add(text(row, R.id.result_title) + " " + text(row, R.id.result_size));
		}
		return rows;
	}

	/** Waits until the browser shows the folder with those rows. */
	private void shows(String folder, String... rows) throws Exception {
		// The folder path shown in the browse_dir header and the exact row list must both match at
		// the same time. This way a stale listing of the previous folder cannot pass.
		client.until(folder + " " + Arrays.asList(rows), () -> folder.equals(text(browser().getView(), R.id.browse_dir))
				&& Arrays.asList(rows).equals(rows()));
	}

	/**
	 * Clicks every row whose File has that name, so a name that is not listed clicks nothing.
	 * Idling the main looper afterwards runs the work the click posted.
	 */
	private void tap(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (((File) list().getAdapter().getItem(i)).getName().equals(name))
				list().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void clickMenu(int id) {
		// A one-item RoboMenu carries the wanted id into onMenuItemSelected, as if the options
		// menu had been used. Then the looper is idled so the resulting navigation or intent is
		// already done.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity).add(0, id, 0, ""));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesIntoAFolderAndBackUpAndKeepsTheLastFolder() throws Exception {
		start(FilesActivity.class, null);
		shows(dir.getPath(), TOP);
		tap("sub");
		shows(dir + "/sub", "a.txt 5 B");
		// Back in a subfolder goes up one level instead of leaving the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shows(dir.getPath(), TOP);
		tap("sub");
		shows(dir + "/sub", "a.txt 5 B");
		// Destroying the activity must store the folder last shown under
		// pref_recent_open_path_key. The next start() then opens there instead of the save path.
		controller.pause().stop().destroy();
		assertEquals(dir + "/sub", PreferenceManager.getDefaultSharedPreferences(client.app)
				.getString("pref_recent_open_path_key", ""));
		start(FilesActivity.class, null);
		shows(dir + "/sub", "a.txt 5 B");
	}

	@Test
	public void locateOpensTheGivenFolderWithoutKeepingIt() throws Exception {
		// A folder given in INIT_DIR is shown but never stored, so the preference stays at its ""
		// default after destroy.
		start(FilesActivity.class, new Intent().putExtra("INIT_DIR", dir + "/sub"));
		shows(dir + "/sub", "a.txt 5 B");
		controller.pause().stop().destroy();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(client.app)
				.getString("pref_recent_open_path_key", ""));
	}

	@Test
	public void opensAFileWithAViewIntentAndAMediaFileWithNoPlayerPromptsAnInstall() throws Exception {
		Files.write(new File(dir, "sub/m.mp3").toPath(), new byte[7]);
		start(FilesActivity.class, new Intent().putExtra("INIT_DIR", dir + "/sub"));
		shows(dir + "/sub", "a.txt 5 B", "m.mp3 7 B");
		tap("a.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The content URI follows the file's place under the provider's external_files root, so
		// the viewer gets a grant for that one file and not a raw path.
		assertEquals("content://com.TorvoVio.DroiDownloader.provider/external_files/Download/sub/a.txt",
				view.getData().toString());
		assertEquals("text/plain", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		tap("m.mp3");
		// No activity is started for m.mp3. What the test expects instead is the install prompt
		// titled app_install.
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(client.app.getString(R.string.app_install), shadowOf(install).getTitle().toString());
	}

	@Test
	public void opensAFileOutsideTheSharedFoldersThroughTheProvider() throws Exception {
		// The cache folder is outside every shared folder. The test still expects a URI the
		// ContentResolver can read, and its 11 bytes must match what was written.
		File card = new File(client.app.getCacheDir(), "card"); // in none of the shared folders
		card.mkdirs();
		Files.write(new File(card, "notes.txt").toPath(), "on the card".getBytes(StandardCharsets.UTF_8));
		start(FilesActivity.class, new Intent().putExtra("INIT_DIR", card.getPath()));
		shows(card.getPath(), "notes.txt 11 B");
		tap("notes.txt");
		Intent view = shadowOf(activity).getNextStartedActivity();
		try (InputStream in = client.app.getContentResolver().openInputStream(view.getData())) {
			assertEquals("on the card", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void deletesAFileAfterTheConfirmDialog() throws Exception {
		start(FilesActivity.class, null);
		shows(dir.getPath(), TOP);
		// The negative button runs first, so the exists() check at the top of the second pass
		// proves that cancelling kept b.bin. Only the positive button removes it.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			assertTrue(new File(dir, "b.bin").exists());
			// Child 2 is b.bin, the third row of TOP. The context menu's item at position 1 opens
			// the confirm dialog, whose message names the file.
			list().showContextMenuForChild(list().getChildAt(2));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			menu.getListView().performItemClick(null, 1, 0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(client.app.getString(R.string.confirm_remove_files) + ":b.bin",
					shadowOf(confirm).getMessage().toString());
			confirm.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shows(dir.getPath(), "aDownloaderTmp ", "sub ");
		assertFalse(new File(dir, "b.bin").exists());
	}

	@Test
	public void theFolderIndexAndTheActionBarListSwitchFolders() throws Exception {
		// Layout "1" shows a FileIndexFragment beside the browser. The index item at position 2
		// switches the browser to MyUtils.getExternalDir(false).
		PreferenceManager.getDefaultSharedPreferences(client.app).edit().putString("pref_ui_layout_key", "1").commit();
		start(FilesActivity.class, null);
		shows(dir.getPath(), TOP);
		FileIndexFragment index = (FileIndexFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("FileIndexFragment");
		index.getListView().performItemClick(null, 2, 2);
		client.until("the sdcard listed", () -> MyUtils.getExternalDir(false).equals(browser().getCurrentFolder()));
		activity.finish();

		// Layout "2" uses the action bar's list instead. Download is created before picking item 3
		// so that the folder it leads to exists.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit().putString("pref_ui_layout_key", "2").commit();
		FilesActivity files = start(FilesActivity.class, null);
		shows(dir.getPath(), TOP);
		new File(MyUtils.getExternalDir(true) + "Download").mkdirs();
		files.getSupportActionBar().setSelectedNavigationItem(3);
		client.until("Download listed", () -> (MyUtils.getExternalDir(true) + "Download").equals(browser().getCurrentFolder()));
	}

	@Test
	public void aTorrentFileOpensTheAddDialogWhichQueuesItAndAnyOtherIsRefused() throws Exception {
		Files.write(new File(dir, "sub/album.torrent").toPath(), TORRENT.getBytes(StandardCharsets.ISO_8859_1));
		// Three zero bytes do not parse as a torrent, so tapping this file must raise the
		// not_torrent_format toast and open no AddTorrentFragment.
		Files.write(new File(dir, "sub/bad.torrent").toPath(), new byte[3]);
		client.bind();
		start(FilesActivity.class, new Intent().putExtra("INIT_DIR", dir + "/sub"));
		// The size of album.torrent is its length in characters, since ISO-8859-1 writes one byte
		// per character.
		shows(dir + "/sub", "a.txt 5 B", "album.torrent " + TORRENT.length() + " B", "bad.torrent 3 B");
		tap("bad.torrent");
		String refused = client.app.getString(R.string.not_torrent_format);
		client.until("refused", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment"));

		tap("album.torrent");
		client.until("the add dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment") != null);
		View dialog = ((AddTorrentFragment) activity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment")).getView();
		// The add dialog proposes the save path with a trailing slash as its download folder.
		assertEquals(dir + "/", text(dialog, R.id.download_direcotry_id));
		dialog.findViewById(R.id.download_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(client.app.getString(R.string.download_is_queued)));
		client.await("onDownloadProcess");
		// Element 2 of the recorded onDownloadProcess call carries the torrent's name from its
		// info dictionary.
		assertEquals("Album", client.last("onDownloadProcess")[2]);
	}

	@Test
	public void theLaunchersFilesTabBrowsesAndAddsATorrentWithChosenFilesAndFolder() throws Exception {
		File torrent = new File(dir, "sub/album.torrent");
		Files.write(torrent.toPath(), TORRENT.getBytes(StandardCharsets.ISO_8859_1));
		File other = new File(dir, "other");
		client.bind();
		DroiDownloader launcher = start(DroiDownloader.class, null);
		// Besides the tab, the task list's menu offers FilesActivity as its own activity.
		// resolveActivity shows the started intent resolves to a declared activity.
		clickMenu(12); // the task list's Files item
		Intent files = shadowOf(launcher).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
		assertNotNull(client.app.getPackageManager().resolveActivity(files, 0));
		launcher.getSupportActionBar().selectTab(launcher.getSupportActionBar().getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		shows(dir.getPath(), TOP);
		tap("sub");
		shows(dir + "/sub", "a.txt 5 B", "album.torrent " + TORRENT.length() + " B");
		// Menu item 202 brings the browser back to the save path, as the following shows() check
		// asserts.
		clickMenu(202);
		shows(dir.getPath(), TOP);
		tap("sub");
		shows(dir + "/sub", "a.txt 5 B", "album.torrent " + TORRENT.length() + " B");
		tap("album.torrent");
		client.until("the add dialog", () -> launcher.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment") != null);
		View dialog = ((AddTorrentFragment) launcher.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment")).getView();
		assertEquals("Album", text(dialog, R.id.download_name_id));
		assertEquals("3/3", text(dialog, R.id.select_files_count_id));
		// 1000 + 200 + 3000 = 4200 bytes, and 4200 / 1024 = 4.10 KB, shown as selected over total.
		assertEquals("4.10 KB/4.10 KB", text(dialog, R.id.select_file_size_id));

		dialog.findViewById(R.id.select_files).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View select = ((SelectFilesFragment) launcher.getSupportFragmentManager()
				.findFragmentByTag("AddTorrentFragment_SelectFilesFragment")).getView();
		ListView chosen = (ListView) select.findViewById(R.id.select_tfiles_list_id);
		// Row 0 of the selection list is the torrent's folder Album. Clicking it lists that
		// folder's three files, so row 2 there is d.jpg.
		chosen.performItemClick(null, 0, 0); // into the folder Album
		// the filter leaves c.txt and d.jpg out; d.jpg is chosen too
		((CheckBox) chosen.getAdapter().getView(2, null, chosen).findViewById(R.id.result_check)).setChecked(true);
		select.findViewById(R.id.select_tfiles_download_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// a.mp3, kept by the filter, plus the checked d.jpg gives 2 of 3 files.
		assertEquals("2/3", text(dialog, R.id.select_files_count_id));

		// a folder that is a file is refused, and the dialog stays
		((EditText) dialog.findViewById(R.id.download_direcotry_id)).setText(new File(dir, "b.bin").getPath());
		dialog.findViewById(R.id.download_id).performClick();
		assertEquals(client.app.getString(R.string.path_not_valid), ShadowToast.getTextOfLatestToast());
		// No onDownloadProcess call was recorded, so the refused folder queued nothing.
		assertEquals(0, client.count("onDownloadProcess"));

		((EditText) dialog.findViewById(R.id.download_direcotry_id)).setText(other.getPath());
		dialog.findViewById(R.id.download_id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(client.app.getString(R.string.download_is_queued)));
		// The chosen folder did not exist before. Queueing created it.
		assertTrue(other.isDirectory());
		client.await("onDownloadProcess");
		String hash = (String) client.last("onDownloadProcess")[0];
		// The download's row is read only after the database work is idled, so download_url is
		// already stored.
		client.idleDb();
		String url = client.row(hash).download_url;
		assertEquals(1, client.service.setDetailsTorrent(hash, url));
		// Element 5 of onTorrentFilesProcessEx holds one value per file in torrent order. {1, 0,
		// 1} keeps a.mp3 and d.jpg and leaves out c.txt.
		client.until("files 1,0,1", () -> client.last("onTorrentFilesProcessEx " + hash) != null
				&& Arrays.equals(new int[] { 1, 0, 1 }, (int[]) client.last("onTorrentFilesProcessEx " + hash)[5]));

		launcher.getSupportActionBar().selectTab(launcher.getSupportActionBar().getTabAt(0));
		TasksFragment tasks = (TasksFragment) launcher.getSupportFragmentManager().findFragmentByTag("TasksFragment");
		ListView taskList = (ListView) tasks.getView().findViewById(R.id.task_list_id);
		client.until("Album listed", () -> taskList.getAdapter().getCount() == 1
				&& "Album".equals(((Torrent) taskList.getAdapter().getItem(0)).getName()));
		// The queued task keeps the folder typed in the dialog, not the default save path.
		assertEquals(other.getPath(), ((Torrent) taskList.getAdapter().getItem(0)).getLocationDir());
	}
}
