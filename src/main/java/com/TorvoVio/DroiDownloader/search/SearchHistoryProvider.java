/*
 * Stores recent search queries for the platform's search suggestions and can wipe them.
 */
package com.TorvoVio.DroiDownloader.search;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Provides access to a list of recent queries.
 */
public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {
    
    public static final String AUTHORITY = "com.TorvoVio.DroiDownloader.search.SearchHistoryProvider";
    
    public static final int MODE = DATABASE_MODE_QUERIES;
    
    public SearchHistoryProvider() {
        super();
        // Must run in the constructor so the provider knows its authority and mode; clearHistory
        // uses the same pair to reach the same store.
        setupSuggestions(AUTHORITY, MODE);
    }
    
    public static void clearHistory(Context context) {
        new SearchRecentSuggestions(context, AUTHORITY, MODE).clearHistory();
    }
    
}
