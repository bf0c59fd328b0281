package com.TorvoVio.DroiDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native torrent engine (libtorrent_adpater.so) behind libTorrent: a Robolectric
 * shadow that replaces libTorrent's static initialiser (System.loadLibrary) and its native methods.
 * This part covers what the service calls when it starts, loads its preferences and shuts down:
 * the engine session is opened, takes the preferences and proxy settings, and is closed.
 */
@Implements(libTorrent.class)
public class ShadowLibTorrent {
	/** True between initLib and libShutdown, as the engine's session is. */
	static boolean sessionStarted = false;
	/** The torrent data path the engine was last given. */
	static String dataPath = null;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void classInitNative() {
	}

	@Implementation
	protected boolean initLib() {
		sessionStarted = true;
		return true;
	}

	@Implementation
	protected int libShutdown(String hash, int mode) {
		sessionStarted = false;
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
}
