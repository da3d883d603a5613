/*
 * Gives process-wide single instances of AppPreferences and ExpireChecker. Each is built from the
 * context passed on its first request and returned unchanged afterwards, so later context
 * arguments are ignored.
 */
package com.garmenix.library;

import android.content.Context;

public class Pref{
	

	public static void WriteToLog(String aMsg){
	}
	
	
	private static AppPreferences appPref = null;
	public static AppPreferences GetAppPreferences(Context ctx){
		if(appPref == null)
			appPref = new AppPreferences(ctx);
		
		return appPref;
	}
	
	public static ExpireChecker expireChecker = null;
	public static ExpireChecker GetExpireChecker(Context ctx){
		if(expireChecker == null)
			expireChecker = new ExpireChecker(ctx);
		
		return expireChecker;
	}
	
	
	
}
