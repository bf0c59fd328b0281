/*
 * Builds the list adapters straight on a plain Robolectric activity and checks what their rows
 * show and which items they report as selected. TorrentListAdapter is checked for its checkbox,
 * listener and getSelected() through add, remove and clear. TorrentFileListAdapter and
 * fileListAdapter are checked for rows whose convertView is reused for another item, which must
 * show that item's own check, size and icon.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows and selection of the list adapters the screens use. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
	/**
	 * One activity and one ListView parent serve every getView call. The parent is only used for
	 * inflation.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ListView parent = new ListView(activity);

	@Test
	public void checkingATaskRowSelectsItAndTellsTheListener() {
		Torrent t0 = TaskTextsTest.task("a", "magnet:?a", 3, 100, 0.5f, 0, 0, 0, 0);
		Torrent t1 = TaskTextsTest.task("b", "magnet:?b", 8, 100, 0.5f, 0, 0, 0, 0);
		final List<String> heard = new ArrayList<String>();
		TorrentListAdapter adapter = new TorrentListAdapter(activity, new ArrayList<Torrent>(Arrays.asList(t0, t1)),
				null, new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
					@Override
					public void onSelectedResultsChangedEx(int position, boolean selected) {
						heard.add(position + "=" + selected);
					}
				});
		// Multi-select must be on, or the row's checkbox is not shown for the VISIBLE check below.
		adapter.setShowMultiSelect(true);
		View row = adapter.getView(1, null, parent);
		CheckBox box = (CheckBox) row.findViewById(R.id.result_check);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		assertEquals(Arrays.asList("1=true"), heard);
		assertEquals(Arrays.asList(t1), adapter.getSelected());
		// The item id of a row is its position.
		assertEquals(1, adapter.getItemId(1));

		adapter.checkItem(t0, true, false);
		assertTrue(((CheckBox) adapter.getView(0, null, parent).findViewById(R.id.result_check)).isChecked());
		assertEquals(Arrays.asList(t0, t1), adapter.getSelected());
		// Removing an item also drops it from the selection.
		adapter.remove(t1);
		assertEquals(Arrays.asList(t0), adapter.getSelected());
		adapter.clearSelection();
		assertTrue(adapter.getSelected().isEmpty());
		// The row built checked reported its state through its box; checkItem itself told no one.
		assertEquals(Arrays.asList("1=true", "0=true"), heard);
	}

	@Test
	public void recycledFileRowShowsTheNewFilesCheck() {
		TorrentFile f0 = new TorrentFile("0", "a.mkv", "d/a.mkv", "d/a.mkv", 100, 50, Priority.getPriority(4));
		TorrentFile f1 = new TorrentFile("1", "b.mkv", "d/b.mkv", "d/b.mkv", 100, 0, Priority.getPriority(0));
		TorrentFileListAdapter adapter = new TorrentFileListAdapter(activity,
				new ArrayList<TorrentFile>(Arrays.asList(f0, f1)), null);
		// f0 is selected before any row exists, so its first row must come up checked.
		adapter.checkItem(f0, true, false);
		View row = adapter.getView(0, null, parent);
		assertTrue(((CheckBox) row.findViewById(R.id.check)).isChecked());
		// The same view is handed back as convertView for f1. It must be reused, and its box must
		// lose f0's check because f1 is not selected.
		assertSame(row, adapter.getView(1, row, parent));
		assertFalse(((CheckBox) row.findViewById(R.id.check)).isChecked());
		// Rebinding a row changes no selection.
		assertEquals(Arrays.asList(f0), adapter.getSelected());
	}

	@Test
	public void recycledBrowserRowShowsTheNewFilesSizeAndIcon() throws Exception {
		File dir = Files.createTempDirectory("rows").toFile();
		File empty = new File(dir, "empty.txt");
		empty.createNewFile();
		File data = new File(dir, "data.bin");
		FileOutputStream out = new FileOutputStream(data);
		out.write(new byte[2048]);
		out.close();
		File folder = new File(dir, "sub");
		folder.mkdir();
		fileListAdapter adapter = new fileListAdapter(activity, new ArrayList<File>(Arrays.asList(empty, data, folder)));
		View row = adapter.getView(0, null, parent);
		// A 0-byte file hides its size entirely instead of showing a zero size.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.result_size).getVisibility());

		// Reusing that row for the 2048-byte file must make the size visible again with
		// fileSizeToString(2048), and the icon too.
		adapter.getView(1, row, parent);
		TextView size = (TextView) row.findViewById(R.id.result_size);
		assertEquals(View.VISIBLE, size.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.result_icon).getVisibility());
		assertEquals(MyUtils.fileSizeToString(2048), size.getText().toString());

		adapter.getView(2, row, parent);
		// A folder reuses the row with an empty size text.
		assertEquals("", size.getText().toString());
	}
}
