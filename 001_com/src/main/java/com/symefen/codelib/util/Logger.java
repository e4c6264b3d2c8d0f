/*
 * Writes error and debug messages to the Android log only after setDebug(true); logging is off by
 * default.
 */
package com.symefen.codelib.util;

import android.util.Log;

public class Logger {
	private static Boolean debugEnabled = false;
	
	public static void setDebug(boolean enabled){
		debugEnabled = enabled;
	}
	public static void logError(String message){
		if( debugEnabled ){
			Log.e("Symefen", message);
		}
	}
	public static void logDebug(String message){
		if(debugEnabled)
			Log.d("Symefen", message);
	}
}
