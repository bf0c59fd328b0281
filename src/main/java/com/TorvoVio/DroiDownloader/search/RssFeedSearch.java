/*
 * Runs a search on an engine whose results come back as an RSS feed. search starts a worker thread
 * that builds the feed URL from the engine's link and downloads it through Http with the settings'
 * proxy. The thread then walks the feed with a pull parser, taking each item's values from the
 * elements the engine names. The results are sorted and trimmed according to the settings. Either
 * the list or the error is posted to the main thread for the callback.
 */
package com.TorvoVio.DroiDownloader.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.TorvoVio.DroiDownloader.Http;
import com.TorvoVio.DroiDownloader.MyUtils;
import com.TorvoVio.DroiDownloader.ifies.RssParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Search through an engine that answers with an RSS feed: the engine's search link with %s
 * replaced by the keywords, and the element names that hold each item's values.
 */
public class RssFeedSearch {

	public static class RssFeedSearchAdapter implements ISearchAdapter {
		private ISearchCallback mCallback = null;
		private SearchEngine mEngine = null;
		private SearchSettings mSettings = null;
		// The callbacks update views, so they are posted to the UI thread.
		private Handler mHandler = new Handler(Looper.getMainLooper());

		public RssFeedSearchAdapter(ISearchCallback callback, SearchEngine engine, SearchSettings settings) {
			mCallback = callback;
			mEngine = engine;
			mSettings = settings;
		}

		@Override
		public void search(final String query, int pageNum) {
			// Kept in a final local so the nested runnables can pass this adapter to the callback.
			final RssFeedSearchAdapter adapter = this;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<SearchResult> results = null;
					SearchException error = null;
					try {
						results = searchFeed(buildRssFeedFromSearch(query));
					} catch (SearchException e) {
						error = e;
					}
					// Exactly one of these is set, because searchFeed either throws or returns a
					// non-null list.
					final ArrayList<SearchResult> finalResults = results;
					final SearchException finalError = error;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (finalError != null)
								mCallback.onSearchError(adapter, finalError);
							else
								mCallback.onResultsRetrieved(adapter, finalResults);
						}
					});
				}
			}).start();
		}

		@Override
		public String buildWebUrlFromSearch(String query) {
			try {
				// The engine link is a format string whose %s receives the UTF-8 encoded query;
				// for example, "a b" becomes "a+b".
				return String.format(mEngine._searchLink, URLEncoder.encode(query, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so in practice this branch that inserts the raw
				// query is not reached.
				return String.format(mEngine._searchLink, query);
			}
		}

		@Override
		public String buildRssFeedFromSearch(String query) {
			// These engines use the same URL for the feed as for the web search.
			return buildWebUrlFromSearch(query);
		}

		private ArrayList<SearchResult> searchFeed(String feedLink) throws SearchException {
			URL url = null;
			try {
				url = new URL(feedLink);
			} catch (MalformedURLException e) {
				throw new SearchException("Invalid URL: " + feedLink);
			}

			Http http = new Http(null, false);
			if (mSettings != null) {
				http.setProxy(mSettings.getProxyHost(), mSettings.getProxyPort(), mSettings.getProxyType(),
						mSettings.getProxyUser(), mSettings.getProxyPassword());
			}
			http.setAutoUngzip(true);
			String feed = http.downloadWebpage(url, false);
			// A missing or empty download counts as a failure and is reported with the Http
			// object's last error text.
			if (feed == null || feed.length() == 0) {
				throw new SearchException(http.getLastErrorText());
			}

			ArrayList<SearchResult> results = new ArrayList<SearchResult>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(feed));
				String title = null, torrent = null, size = null, seeders = null, leechers = null,
						magnet = null, webLink = null, pubDate = null;
				// inItem keeps values outside items, such as the channel's own title, from being
				// taken.
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// getName returns null for text and document events. Every branch below tests
					// the event type first, so name is only dereferenced for tags.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && name.equalsIgnoreCase("item")) {
						inItem = true;
						// All values are cleared at each new item so nothing from the previous
						// item carries over.
						title = torrent = size = seeders = leechers = magnet = webLink = pubDate = null;
					} else if (event == XmlPullParser.END_TAG && name.equalsIgnoreCase("item")) {
						inItem = false;
						// A non-empty torrent link is preferred; otherwise the magnet link is
						// used, and it may be null.
						String link = (torrent != null && torrent.length() > 0) ? torrent : magnet;
						results.add(new SearchResult(title, link, webLink, size, parseDate(pubDate),
								parseCount(seeders), parseCount(leechers)));
					} else if (event == XmlPullParser.START_TAG && inItem && isItemValue(name)) {
						// An element may hold more than one of the engine's values.
						String text = parser.nextText().trim();
						if (name.equals(mEngine._titleElement))
							title = text;
						if (name.equals(mEngine._torrentElement))
							torrent = text;
						if (name.equals(mEngine._sizeElement))
							size = text.matches("\\d+") ? MyUtils.fileSizeToString(Long.parseLong(text)) : text;
						if (name.equals(mEngine._seedersElement))
							seeders = text;
						if (name.equals(mEngine._leechersElement))
							leechers = text;
						if (name.equals(mEngine._magnetElement))
							magnet = text;
						if (name.equals(mEngine._webLinkElement))
							webLink = text;
						// pubDate is always collected, matched without regard to case, whatever
						// element names the engine uses.
						if (name.equalsIgnoreCase("pubDate"))
							pubDate = text;
					}
				}
			} catch (Exception e) {
				// Any parse error becomes a SearchException that carries the exception's text.
				// Results gathered before the error are discarded.
				throw new SearchException(e.toString());
			}

			if (mSettings != null) {
				if (mSettings.getSortBySeeders()) {
					Collections.sort(results, new Comparator<SearchResult>() {
						public int compare(SearchResult a, SearchResult b) {
							// Sorts by seeders, highest first, so unknown counts (-1) come last.
							return b.getSeeds() - a.getSeeds();
						}
					});
				}
				// Trimming happens after sorting, so the best-seeded results are the ones kept.
				// For example, 30 results with a limit of 25 leave the first 25.
				while (results.size() > mSettings.getNumberOfResults())
					results.remove(results.size() - 1);
			}
			return results;
		}

		private boolean isItemValue(String name) {
			return name.equals(mEngine._titleElement) || name.equals(mEngine._torrentElement)
					|| name.equals(mEngine._sizeElement) || name.equals(mEngine._seedersElement)
					|| name.equals(mEngine._leechersElement) || name.equals(mEngine._magnetElement)
					|| name.equals(mEngine._webLinkElement) || name.equalsIgnoreCase("pubDate");
		}

		/**
		 * parseInt throws NumberFormatException for both null and non-numeric text, so either case
		 * gives -1 (unknown).
		 */
		private static int parseCount(String text) {
			try {
				return Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		// RSS dates are RFC 822; an item without one counts as new.
		private static Date parseDate(String text) {
			Date date = (text == null) ? null : RssParser.parseDate(text);
			return (date == null) ? new Date() : date;
		}
	}
}
