package com.TorvoVio.DroiDownloader.rss;

parcelable RssFeedSettings;
