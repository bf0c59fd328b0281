package com.TorvoVio.DroiDownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * A file's download priority with libtorrent's code: 0 is not downloaded, 1 the lowest, 4 the
 * default and 7 the highest.
 */
public enum Priority {
	Off(0), Low(1), LowPlus(2), Middle(3), Normal(4), NormalPlus(5), HighMinus(6), High(7);

	private static final Map<Integer, Priority> lookup = new HashMap<Integer, Priority>();

	static {
		for (Priority p : values())
			lookup.put(p.getCode(), p);
	}

	private int code;

	private Priority(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * null for a code with no constant.
	 */
	public static Priority getPriority(int code) {
		return lookup.get(code);
	}
}
