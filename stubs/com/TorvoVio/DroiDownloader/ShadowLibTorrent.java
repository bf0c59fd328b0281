package com.TorvoVio.DroiDownloader;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native torrent engine (libtorrent_adpater.so) behind libTorrent: a Robolectric
 * shadow that replaces libTorrent's static initialiser (System.loadLibrary) and its native methods,
 * and calls back libTorrent's static on* methods with the meaning the service reads from each
 * position. It decodes .torrent files (bencode: name, SHA-1 info hash, comment, files, sizes,
 * trackers) and magnet links (btih, dn, tr), and keeps the session's list of torrents with their
 * states, file priorities, trackers and preview mode. It moves no data: there are no peers here,
 * so every torrent stays at 0 bytes done and 0 rates.
 */
@Implements(libTorrent.class)
public class ShadowLibTorrent {
	/** A torrent as the engine holds it. */
	static class Torrent {
		String id, url, hash, name, comment = "", creator = "", createDate = "";
		long pieceLength;
		int numPieces;
		String[] files = new String[0];
		long[] sizes = new long[0];
		String[] trackers = new String[0];
		int[] tiers = new int[0];
		/** As given; a file past its end (every file, when null) at priority 1, as VideoItem fills slots never set. */
		int[] priorities;
		boolean magnet, paused;
		/** Preview (streaming) mode, reported as the progress flags. */
		boolean preview;

		long total() {
			long n = 0;
			for (long s : sizes) n += s;
			return n;
		}

		int[] filePriorities() {
			int[] p = new int[files.length];
			for (int i = 0; i < p.length; i++)
				p[i] = priorities != null && i < priorities.length ? priorities[i] : 1;
			return p;
		}
	}

	/** True between initLib and libShutdown, as the engine's session is. */
	static boolean sessionStarted = false;
	/** The torrent data path the engine was last given. */
	static String dataPath = null;
	/** The session's torrents by the id they were added with, in the order added. */
	static final Map<String, Torrent> torrents = new LinkedHashMap<>();
	/** The torrent whose files, trackers and pieces each progress update reports. */
	static String details = null;
	/** The session's IP filter: the blocked ranges, "first-last", in the order imported. */
	static final List<String> ipFilter = new ArrayList<>();

	@Resetter
	public static void reset() {
		synchronized (torrents) {
			sessionStarted = false;
			dataPath = null;
			torrents.clear();
			details = null;
			ipFilter.clear();
		}
	}

	/** The class's static initialiser without System.loadLibrary: its static field gets its value. */
	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(libTorrent.class, "TORRENT_PROGRESS_INTERVAL", 20);
	}

	@Implementation
	protected static void classInitNative() {
	}

	/** A new session: no torrents yet. */
	@Implementation
	protected boolean initLib() {
		synchronized (torrents) {
			sessionStarted = true;
			torrents.clear();
			details = null;
		}
		return true;
	}

	/** Closes the session; a later add opens it again. */
	@Implementation
	protected int libShutdown(String hash, int mode) {
		synchronized (torrents) {
			sessionStarted = false;
			torrents.clear();
			details = null;
		}
		return 0;
	}

	@Implementation
	protected int setTorrentPreferences(String path, int download_limit, int upload_limit,
			int max_actdown, int max_actseeds, int incoming,
			int seed_time_limit, int enable_dht, int max_connections,
			int ip_filter, int logging, String logging_file, int enable_encryption, int encrypt_level,
			int prefer_rc4, int enc_in, int enc_out, int flags, int cache_size) {
		dataPath = path;
		return 0;
	}

	@Implementation
	protected int SetProxy(String host, int port, int type, String username, String password,
			int proxy_peerconn) {
		return 0;
	}

	/**
	 * Reports every torrent of the session (the hash asked for is only the one added last), then
	 * the files, trackers and pieces of the details torrent, then the global rate tick ("" id).
	 */
	@Implementation
	protected int updateTorrentProgress(String hash) {
		List<Torrent> list;
		Torrent d;
		synchronized (torrents) {
			list = new ArrayList<>(torrents.values());
			d = details == null ? null : torrents.get(details);
		}
		for (Torrent t : list)
			libTorrent.onUpdateTorrentProgress(t.id, t.name, t.paused ? 8 : t.magnet ? 2 : 3, t.total(), 0, 0f,
					0, 0, 0, 0, 0f, 0, 0, 0f, t.preview ? 1 : 0);
		if (d != null) {
			int n = d.files.length;
			libTorrent.onUpdateTorrentFileProgressEx(d.id, d.files, indexes(n), d.sizes, new long[n],
					d.filePriorities());
			n = d.trackers.length;
			libTorrent.onTorrentTrackerStatusEx(d.id, d.trackers, indexes(n), new int[n], new int[n], d.tiers,
					new long[n]);
			libTorrent.onUpdatePiecesStatus(d.id, 0, d.numPieces, (int) d.pieceLength, new byte[d.numPieces]);
		}
		libTorrent.onUpdateTorrentProgress("", "", 0, 0, 0, 0f, 0, 0, 0, 0, 0f, 0, 0, 0f, 0);
		return 0;
	}

	@Implementation
	protected int RemoveTorrent(String hash, int delete_option) {
		synchronized (torrents) {
			if (hash.equals(details))
				details = null;
			return torrents.remove(hash) != null ? 0 : -1;
		}
	}

	/** "" pauses every torrent. */
	@Implementation
	protected int PauseTorrent(String hash) {
		return setPaused(hash, true);
	}

	/** "" resumes every torrent. */
	@Implementation
	protected int ResumeTorrent(String hash) {
		return setPaused(hash, false);
	}

	private static int setPaused(String hash, boolean paused) {
		synchronized (torrents) {
			int ret = -1;
			for (Torrent t : torrents.values()) {
				if (hash.length() == 0 || t.id.equals(hash)) {
					t.paused = paused;
					ret = 0;
				}
			}
			return ret;
		}
	}

	/** Chooses the details torrent (null: none); 1 when it is in the list. */
	@Implementation
	protected int SetDetailsTorrent(String hash) {
		synchronized (torrents) {
			if (hash != null && !torrents.containsKey(hash))
				return 0;
			details = hash;
			return 1;
		}
	}

	/** Answers through onParseTorrentReady; -1 when it is neither a torrent nor a magnet link. */
	@Implementation
	protected int ParseTorrent(String torrentUrl) {
		Torrent t = decode(torrentUrl);
		if (t == null)
			return -1;
		libTorrent.onParseTorrentReady(torrentUrl, t.name, t.hash, t.comment, t.files, t.sizes);
		return 0;
	}

	/** Answers through onSyncParseTorrentReady before it returns 0; -1 on failure. */
	@Implementation
	protected int ParseTorrentSync(String torrentUrl, int timeout) {
		Torrent t = decode(torrentUrl);
		if (t == null)
			return -1;
		ReflectionHelpers.callStaticMethod(libTorrent.class, "onSyncParseTorrentReady",
				ClassParameter.from(String.class, torrentUrl), ClassParameter.from(String.class, t.name),
				ClassParameter.from(String.class, t.hash), ClassParameter.from(String.class, t.comment),
				ClassParameter.from(String[].class, t.files), ClassParameter.from(long[].class, t.sizes));
		return 0;
	}

	/**
	 * Adds the torrent of torrentUrl (a .torrent path or a magnet link) under the id hash (the save
	 * folder magnetLinkName gets no data here); an id already in the list is resumed with the
	 * priorities given.
	 */
	@Implementation
	protected int AddTorrentWithFilesSelected(String hash, String torrentUrl, int[] filesToExclude,
			int addPaused, String magnetLinkName) {
		Torrent t;
		synchronized (torrents) {
			t = torrents.get(hash);
		}
		if (t == null && (t = decode(torrentUrl)) == null)
			return -1;
		synchronized (torrents) {
			sessionStarted = true;
			t.id = hash;
			t.priorities = filesToExclude == null ? null : filesToExclude.clone();
			t.paused = addPaused == 1;
			torrents.put(hash, t);
		}
		return 0;
	}

	/** > 0 for a file that decodes as a torrent, < 0 otherwise. */
	@Implementation
	public int IsTorrentFile(String path) {
		return path != null && !path.startsWith("magnet:") && decode(path) != null ? 1 : -1;
	}

	@Implementation
	protected int IsTorrentInList(String hashid) {
		synchronized (torrents) {
			return torrents.containsKey(hashid) ? 1 : 0;
		}
	}

	@Implementation
	protected int GetTotalTorrentDownloads() {
		synchronized (torrents) {
			return torrents.size();
		}
	}

	@Implementation
	protected int UpdateFilePriority(String hashid, int fileindex, int priority) {
		synchronized (torrents) {
			Torrent t = torrents.get(hashid);
			if (t == null || fileindex < 0 || fileindex >= t.files.length)
				return 0;
			t.priorities = t.filePriorities();
			t.priorities[fileindex] = priority;
			return 1;
		}
	}

	@Implementation
	protected int UpdateFilePriorityEx(String hashid, int[] priorities) {
		synchronized (torrents) {
			Torrent t = torrents.get(hashid);
			if (t == null)
				return 0;
			t.priorities = priorities.clone();
			return 1;
		}
	}

	/** Replaces the tracker list; the two flags (set default, use default) are always 0. */
	@Implementation
	protected int UpdateTrackers(String hashid, String[] trackers, int[] tiers, int numTrackers, int flags) {
		synchronized (torrents) {
			Torrent t = torrents.get(hashid);
			if (t == null || trackers == null || tiers == null)
				return 0;
			t.trackers = trackers.clone();
			t.tiers = tiers.clone();
			return 1;
		}
	}

	/** The service hands each range as (start IP, end IP); it joins the filter (no peers here to block). */
	@Implementation
	protected int ImportIpFilterData(String link, String fileType) {
		synchronized (torrents) {
			ipFilter.add(link + "-" + fileType);
		}
		return 0;
	}

	/** Preview mode on (from byte 0) or off (-1, -1, as DisablePreviewMode asks). */
	@Implementation
	public int PrioritizeDownload(String hashid, int mode, long startByte, long endByte) {
		Torrent t = find(hashid);
		if (t == null)
			return -1;
		t.preview = startByte >= 0;
		return 0;
	}

	@Implementation
	public int ToolsStartHttpInternalServer(String path, int port, int service, String magicflag) {
		return 0;
	}

	@Implementation
	public int ToolsStopHttpInternalServer() {
		return 0;
	}

	/** Answers onGenerateMagnetLinkReady(hash, name, magnet link with the name and trackers). */
	@Implementation
	public int GenerateMagnetLink(String hash) {
		Torrent t = find(hash);
		if (t == null)
			return -1;
		StringBuilder link = new StringBuilder("magnet:?xt=urn:btih:").append(t.hash)
				.append("&dn=").append(URLEncoder.encode(t.name, StandardCharsets.UTF_8));
		for (String tracker : t.trackers)
			link.append("&tr=").append(URLEncoder.encode(tracker, StandardCharsets.UTF_8));
		libTorrent.onGenerateMagnetLinkReady(hash, t.name, link.toString());
		return 0;
	}

	/** Checks the (absent) data and says so through onAlert (status category). */
	@Implementation
	public int ForceRecheck(String hash) {
		Torrent t = find(hash);
		if (t == null)
			return -1;
		libTorrent.onAlert(System.currentTimeMillis() / 1000, 0x40, hash, t.name + " checked: 0 pieces\r\n");
		return 0;
	}

	/**
	 * Answers onReportTorrentInfo for the torrent of the path or link given: from the session's list
	 * when it is there (its trackers as last updated), else as decoded from the file.
	 */
	@Implementation
	public int ReportTorrentInfo(String hash, int index, int reportMode) {
		Torrent t = null;
		synchronized (torrents) {
			for (Torrent each : torrents.values())
				if (each.url.equals(hash))
					t = each;
		}
		if (t == null && (t = decode(hash)) == null)
			return -1;
		libTorrent.onReportTorrentInfo(hash, t.hash, t.name, t.total(), (int) t.pieceLength, t.numPieces,
				t.creator, t.createDate, t.comment, t.files, t.sizes, t.trackers, t.tiers);
		return 0;
	}

	/** Announces to each tracker, said through onAlert (tracker category). */
	@Implementation
	public int ReAnnounce(String hash) {
		Torrent t = find(hash);
		if (t == null)
			return -1;
		for (String tracker : t.trackers)
			libTorrent.onAlert(System.currentTimeMillis() / 1000, 0x10, hash, t.name + ": announce to " + tracker + "\r\n");
		return 0;
	}

	/** The files' paths relative to the save path; null for a torrent not in the list. */
	@Implementation
	public String[] GetTorrentFiles(String hashId) {
		Torrent t = find(hashId);
		return t == null ? null : t.files.clone();
	}

	private static Torrent find(String hash) {
		synchronized (torrents) {
			return torrents.get(hash);
		}
	}

	private static int[] indexes(int n) {
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = i;
		return a;
	}

	/** Decodes a .torrent file or a magnet link; null when it is neither. */
	static Torrent decode(String url) {
		if (url == null)
			return null;
		Torrent t = new Torrent();
		t.url = url;
		try {
			if (url.startsWith("magnet:")) {
				List<String> trackers = new ArrayList<>();
				for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
					String key = p.substring(0, p.indexOf('='));
					String value = URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8");
					if (key.equals("xt") && value.startsWith("urn:btih:"))
						t.hash = value.substring(9).toLowerCase();
					else if (key.equals("dn"))
						t.name = value;
					else if (key.startsWith("tr"))
						trackers.add(value);
				}
				if (t.hash == null)
					return null;
				t.magnet = true;
				t.name = t.name == null ? t.hash : t.name;
				t.trackers = trackers.toArray(new String[0]);
				t.tiers = indexes(t.trackers.length);
				return t;
			}
			Bencode b = new Bencode(Files.readAllBytes(new File(url).toPath()));
			Map<?, ?> top = (Map<?, ?>) b.next();
			Map<?, ?> info = (Map<?, ?>) top.get("info");
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(b.data, b.infoStart, b.infoEnd - b.infoStart);
			StringBuilder hex = new StringBuilder();
			for (byte x : sha1.digest())
				hex.append(String.format("%02x", x));
			t.hash = hex.toString();
			t.name = text(info.get("name"));
			t.pieceLength = (Long) info.get("piece length");
			t.numPieces = ((byte[]) info.get("pieces")).length / 20;
			t.comment = top.containsKey("comment") ? text(top.get("comment")) : "";
			t.creator = top.containsKey("created by") ? text(top.get("created by")) : "";
			t.createDate = top.containsKey("creation date")
					? new Date((Long) top.get("creation date") * 1000).toString() : "";
			List<?> files = (List<?>) info.get("files");
			if (files == null) {
				t.files = new String[] { t.name };
				t.sizes = new long[] { (Long) info.get("length") };
			} else {
				t.files = new String[files.size()];
				t.sizes = new long[files.size()];
				for (int i = 0; i < t.files.length; i++) {
					Map<?, ?> f = (Map<?, ?>) files.get(i);
					StringBuilder path = new StringBuilder(t.name);
					for (Object part : (List<?>) f.get("path"))
						path.append('/').append(text(part));
					t.files[i] = path.toString();
					t.sizes[i] = (Long) f.get("length");
				}
			}
			List<String> trackers = new ArrayList<>();
			List<Integer> tiers = new ArrayList<>();
			if (top.containsKey("announce-list")) {
				List<?> list = (List<?>) top.get("announce-list");
				for (int tier = 0; tier < list.size(); tier++) {
					for (Object tracker : (List<?>) list.get(tier)) {
						trackers.add(text(tracker));
						tiers.add(tier);
					}
				}
			} else if (top.containsKey("announce")) {
				trackers.add(text(top.get("announce")));
				tiers.add(0);
			}
			t.trackers = trackers.toArray(new String[0]);
			t.tiers = new int[tiers.size()];
			for (int i = 0; i < t.tiers.length; i++) t.tiers[i] = tiers.get(i);
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	/** Bencode decoder; keeps where the top dictionary's "info" value starts and ends. */
	private static class Bencode {
		final byte[] data;
		int pos, depth, infoStart, infoEnd;

		Bencode(byte[] data) {
			this.data = data;
		}

		Object next() {
			switch (data[pos]) {
			case 'i': {
				int end = indexOf('e');
				long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
				pos = end + 1;
				return value;
			}
			case 'l': {
				pos++;
				List<Object> list = new ArrayList<>();
				while (data[pos] != 'e') list.add(next());
				pos++;
				return list;
			}
			case 'd': {
				pos++;
				depth++;
				Map<String, Object> dict = new HashMap<>();
				while (data[pos] != 'e') {
					String key = text(next());
					int start = pos;
					dict.put(key, next());
					if (depth == 1 && key.equals("info")) {
						infoStart = start;
						infoEnd = pos;
					}
				}
				depth--;
				pos++;
				return dict;
			}
			default: {
				int colon = indexOf(':');
				int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
				pos = colon + 1 + length;
				return Arrays.copyOfRange(data, colon + 1, pos);
			}
			}
		}

		private int indexOf(char c) {
			int i = pos;
			while (data[i] != c) i++;
			return i;
		}
	}
}
