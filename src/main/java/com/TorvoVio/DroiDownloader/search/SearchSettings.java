/*
 * Carries a fixed result count and seeder-sort flag, plus proxy details that setProxy replaces all
 * at once and the getters return unchanged.
 */
package com.TorvoVio.DroiDownloader.search;

/**
 * Contains search and proxy settings.
 */
public final class SearchSettings {

    /** The number of search results desired from the search adapters */
    private final int numberOfResults;
    
    /** Set to true to sort results by number of seeders */
    private final boolean sortBySeeders;
    
    /**
     * Until setProxy runs, host, user and password are null, port is 0 and type is 1.
     */
    private String mPrefProxyHost=null;
	private int mPrefProxyPort=0;
	private int mPrefProxyType=1;
	private String mPrefProxyUser=null;
	private String mPrefProxyPass=null;

    /**
     * Both values are stored as given; the result count gets no range check.
     */
    public SearchSettings(int numberOfResults, boolean sortBySeeders) {
        this.numberOfResults = numberOfResults;
        this.sortBySeeders = sortBySeeders;
    }

    public int getNumberOfResults() {
        return numberOfResults;
    }
    
    public boolean getSortBySeeders() {
        return sortBySeeders;
    }

    /**
     * Overwrites all five proxy values with no checks, so passing a null host or user replaces any
     * earlier one.
     */
    public void setProxy(String mProxyHost,int mProxyPort,int mProxyType,
    		String mProxyUser, String mProxyPass)
    {
    	this.mPrefProxyHost = mProxyHost;
    	this.mPrefProxyPort = mProxyPort;
    	this.mPrefProxyType = mProxyType;
    	this.mPrefProxyUser = mProxyUser;
    	this.mPrefProxyPass = mProxyPass;
    }
    public  String getProxyHost() {
		return mPrefProxyHost;
	}

    public  int getProxyPort() {
		return mPrefProxyPort;
	}

    public int getProxyType() {
		return mPrefProxyType;
	}

    public String getProxyUser() {
		return mPrefProxyUser;
	}

    public String getProxyPassword() {
		return mPrefProxyPass;
	}
}
