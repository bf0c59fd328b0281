/*
 * Holds user-interface settings as an immutable value: the constructor copies its arguments into
 * private fields, there are no setters, and each getter returns one field unchanged.
 */
package com.TorvoVio.DroiDownloader.util;

/**
 * InterfaceSettings holds settings relevant to the user interface.
 *
 */
public class InterfaceSettings {
    private boolean useLabels;
    private boolean swipeLabels;
    /**
     * Stored as given with no range check, so a zero or negative interval reaches
     * getRefreshTimerInterval unchanged.
     */
    private int refreshTimerInterval;
    private boolean hideRefreshMessage;
    private boolean askBeforeRemove;
    private boolean hideViewChanges;

    /**
     * Argument order matters because six of the seven parameters are booleans, so two swapped
     * flags still compile and silently change behavior.
     */
    public InterfaceSettings(boolean buseLabels, boolean bswipeLabels,
                             int brefreshTimerInterval, boolean indentAdjacent,
                             boolean bhideRefreshMessage, boolean baskBeforeRemove,
                             boolean bhideViewChanges) {
        useLabels = buseLabels;
        swipeLabels = bswipeLabels;
        refreshTimerInterval = brefreshTimerInterval;
        hideRefreshMessage = bhideRefreshMessage;
        askBeforeRemove = baskBeforeRemove;
        hideViewChanges = bhideViewChanges;
    }

    public int getRefreshTimerInterval() {
        return refreshTimerInterval;
    }

    public boolean shouldHideRefreshMessage() {
        return hideRefreshMessage;
    }

    public boolean getAskBeforeRemove() {
        return askBeforeRemove;
    }

    public boolean shouldUseLabels() {
        return useLabels;
    }

    public boolean shouldSwipeLabels() {
        return swipeLabels;
    }

    public boolean shouldHideViewChanges () {
        return hideViewChanges;
    }


}
