package com.TorvoVio.DroiDownloader.util;

/**
 * Hands out the one ApiPlatformAdapter for the platform the app runs on.
 */
public class ApiFeatures {
	private static ApiFeatures mThis = null;

	private ApiPlatformAdapter mApiPlatformAdapter = null;

	private ApiFeatures() {
		mApiPlatformAdapter = new PlatformAdapter();
	}

	public static synchronized ApiFeatures getInstance() {
		if (mThis == null) {
			mThis = new ApiFeatures();
		}
		return mThis;
	}

	public ApiPlatformAdapter getApiPlatformAdapter() {
		return mApiPlatformAdapter;
	}
}
