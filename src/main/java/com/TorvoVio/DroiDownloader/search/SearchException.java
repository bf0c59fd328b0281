/*
 * A search failure that carries a log message; toString returns that message, or a single space
 * when it is null.
 */
package com.TorvoVio.DroiDownloader.search;

/**
 * Custom Exception to be thrown by search providers.
 */
public class SearchException extends Exception {
    
	private static final long serialVersionUID = 1L;
	
	private String logMessage;
    
    public SearchException(String message) {
        // The message is not passed to Exception, so getMessage() returns null.
        this.logMessage = message;
    }
    
    public String getLogMessage() {
        return logMessage;
    }
    
    public String toString() {
        return (logMessage == null) ? " " : logMessage;
    }
    
}
