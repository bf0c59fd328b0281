package com.TorvoVio.DroiDownloader.search;

import java.util.List;

/**
 * A callback interface for asynchronous search results.
 */
public interface ISearchCallback {

    /**
     * This is the callback triggered on completion.
     */
    void onResultsRetrieved(ISearchAdapter adapter, List<SearchResult> results);
    
    /**
     * This callback is triggered if the search fails.
     */
    void onSearchError(ISearchAdapter adapter, SearchException e);
    
}
