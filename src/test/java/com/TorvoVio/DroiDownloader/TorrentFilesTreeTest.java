/*
 * Builds a tree of five files, three in the folder "show" and two at the top, and checks the
 * folder's check state, the count and total size of the selected files, and selection by file
 * extension, as the select-files dialog uses them.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;

import org.junit.Test;

/** Check states of a torrent's files tree, as the select-files dialog uses it. */
public class TorrentFilesTreeTest {
	/**
	 * JUnit makes a new test instance for each method, so each test starts from a new tree; sizes
	 * are 1, 100, 10, 2 and 3.
	 */
	private final TorrentFilesTree tree = new TorrentFilesTree(
			new String[] { "show/a.nfo", "show/b.mkv", "show/c.tm", "readme.htm", "cover.jpg" },
			new long[] { 1, 100, 10, 2, 3 });

	@Test
	public void folderIsPartlyCheckedWhicheverFileComesFirst() {
		// One unchecked file makes the folder partly checked, whether it comes first or last in
		// the folder.
		tree.initSelectFiles(new int[] { 0, 1, 1, 1, 1 });
		assertEquals(TorrentFilesTree.CHECK_PARTTIAL_CHECKED, tree.getSelectStatus("show", true));
		tree.initSelectFiles(new int[] { 1, 1, 0, 1, 1 });
		assertEquals(TorrentFilesTree.CHECK_PARTTIAL_CHECKED, tree.getSelectStatus("show", true));
		tree.selectFile("show", TorrentFilesTree.CHECK_CHECKED, true);
		assertEquals(TorrentFilesTree.CHECK_CHECKED, tree.getSelectStatus("show", true));
		tree.selectFile("show", TorrentFilesTree.CHECK_UNCHECKED, true);
		assertEquals(TorrentFilesTree.CHECK_UNCHECKED, tree.getSelectStatus("show", true));
		// Once "show" is unchecked only the two top files stay selected: 2 + 3 = 5 bytes.
		assertEquals(2, tree.getSelectedNumber());
		assertEquals(5, tree.getSelectedFilesSize());
	}

	@Test
	public void extensionFilterMatchesWholeExtensionsOnly() {
		tree.initAutoSelectFiles("nfo");
		// Matching files get 3 and the others 1.
		assertArrayEquals(new int[] { 3, 1, 1, 1, 1 }, tree.getSelectStatusList());
		tree.initAutoSelectFiles("htm,html,jpg");
		// "htm" matches readme.htm but not c.tm, whose extension is only part of "htm".
		assertArrayEquals(new int[] { 1, 1, 1, 3, 3 }, tree.getSelectStatusList());
		// An empty filter leaves all five files selected.
		tree.initAutoSelectFiles("");
		assertEquals(5, tree.getSelectedNumber());
	}
}
