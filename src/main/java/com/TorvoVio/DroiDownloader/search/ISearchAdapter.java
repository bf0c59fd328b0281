package com.TorvoVio.DroiDownloader.search;

/**
 * An interface for search adapters that can be plugged in to the search engine.
 */
public interface ISearchAdapter {

    /**
     * Perform a search.
     */
    void search(String query, int pageNum);
    
    /**
     * Get a URL for displaying search results in a web browser
     */
    String buildWebUrlFromSearch(String query);
    
    /**
     * Get a URL for feeding an RSS reader with search results
     */
    String buildRssFeedFromSearch(String query);
    
}
