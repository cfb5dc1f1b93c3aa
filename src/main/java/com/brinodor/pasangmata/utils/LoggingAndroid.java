/*
 * Routes the analytics library's error and info messages into the app log through Utils.writeLog,
 * under one tag, prefixing each with its kind.
 */
package com.brinodor.pasangmata.utils;

import com.boxysystems.jgoogleanalytics.LoggingAdapter;

public class LoggingAndroid implements LoggingAdapter {

    private static final String TAG = "jGoogleAnalytics";

    public void logError(String message) {
    	Utils.writeLog(TAG, "___Log Error : "+message);
    }

    public void logMessage(String message) {
    	Utils.writeLog(TAG, "___Log Message : "+message);
    }

    
}
