/*
 * Stores the app's settings and an activity log in the default SharedPreferences of the given
 * context. Each getter reads one key with a fixed default. Setters write through the single editor
 * created in the constructor and call commit after every put, so each change is saved
 * synchronously before the method returns. The log is one string under "call_log": AppendCallLog
 * adds timestamped lines, AppendCallLogDelimiter closes a group with "[:]", and CheckLogNeedFlush
 * trims old groups by splitting on that marker.
 */
package com.garmenix.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferences {

	private static final String TAG = "MainService";
	private SharedPreferences appSharedPrefs;

	/**
	 * One editor is reused for every write, and every setter commits right after its put, so no
	 * change waits for a later call.
	 */
	private SharedPreferences.Editor prefsEditor;
	private Context _context;
	
	public AppPreferences(Context ctx) {
		_context = ctx;
		appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		prefsEditor = appSharedPrefs.edit();
	}
	
	public SharedPreferences GetSharedPrefs(){
		return appSharedPrefs;
	}

	public String GetCallLog(){
		return appSharedPrefs.getString("call_log","");
		
	}

	@SuppressLint("SimpleDateFormat")
	public void AppendCallLog(int aStringId){
		String s = _context.getResources().getString(aStringId);
		
		String state = GetCallLog();
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		state += currentDateandTime + " " + s + "\n";
		
		SaveCallLog(state);
		
	}
	
	/**
	 * Ends a group of lines; CheckLogNeedFlush counts groups by this marker, not by lines.
	 */
	public void AppendCallLogDelimiter(){
		String state = GetCallLog();
		state += "[:]";
		SaveCallLog(state);
		
	}

	// Once the log holds too many entries, drop the oldest ones
	public void CheckLogNeedFlush(){
		String history = GetCallLog();
		String[] his = history.split("\\[:\\]");
		// split drops trailing empty pieces, so a log ending in "[:]" counts only real groups.
		// Example: 1001 groups pass the limit, indexes 0 to 499 are dropped and 500 to 1000 are
		// kept, leaving 501 groups, each followed by "[:]" again.
		if(his.length > 1000){
			String report = "";
			int index = 0;
			for (String l : his){
				if (index++ >= 500){
					report += l;
					report += "[:]";
				}
			}
			SaveCallLog(report);
		}
	}
	
	public void SaveCallLog(String status){
		prefsEditor.putString("call_log", status);
		prefsEditor.commit();
	}

	
	public void SaveSrvStatus(boolean enabled){
		prefsEditor.putBoolean("SrvStatus", enabled);
		prefsEditor.commit();
		
	}

	public boolean GetSrvStatus(){
		return appSharedPrefs.getBoolean("SrvStatus",false);
	}


	public void SaveWiFiStatus(boolean enabled){
		prefsEditor.putBoolean("WiFiStatus", enabled);
		prefsEditor.commit();
	}

	public boolean GetWiFiStatus(){
		// WiFi and mobile data handling both default to on until a value is saved.
		return appSharedPrefs.getBoolean("WiFiStatus",true);
	}

	public void SaveMDataStatus(boolean enabled){
		prefsEditor.putBoolean("MDataStatus", enabled);
		prefsEditor.commit();
	}

	public boolean GetMDataStatus(){
		return appSharedPrefs.getBoolean("MDataStatus",true);
	}
	
	public void SaveEnableLevel(int levelVal){
		prefsEditor.putInt("EnableLevel", levelVal);
		prefsEditor.commit();
		
	}
	
	public int GetEnableLevel(){
		return appSharedPrefs.getInt("EnableLevel",3);
	}
	
	public boolean IsFirstRun(){
		return appSharedPrefs.getBoolean("AppFirstRun",true);
		
	}

	public void SetFirstRunPassed(){
		prefsEditor.putBoolean("AppFirstRun", false);
		prefsEditor.commit();
	}

	
	public void SaveIsWiFiManuallyOff(boolean value){
		prefsEditor.putBoolean("IsWiFiManuallyOff", value);
		prefsEditor.commit();
		
	}

	public boolean IsWiFiManuallyOff(){
		return appSharedPrefs.getBoolean("IsWiFiManuallyOff",false);
		
	}
	
	public void SaveIsMDataManuallyOff(boolean value){
		prefsEditor.putBoolean("IsMDataManuallyOff", value);
		prefsEditor.commit();
		
	}

	public boolean IsMDataManuallyOff(){
		return appSharedPrefs.getBoolean("IsMDataManuallyOff",false);
		
	}
	
	public boolean GetUseUnlockInsteadScreenOff(){
		return appSharedPrefs.getBoolean("UseUnlockInsteadScreenOff",false);
		
	}

	public boolean GetLastDataOn(){
		return appSharedPrefs.getBoolean("GetLastDataOn",true);
	}

	public void SetLastDataOn(boolean value){
		prefsEditor.putBoolean("GetLastDataOn", value);
		prefsEditor.commit();
		
	}

	
	public long GetInstallDate(){
		long ret = appSharedPrefs.getLong("InstallDate",0L);
		return ret;
		
	}

	public void SetInstallDate(long v){
		prefsEditor.putLong("InstallDate", v);
		prefsEditor.commit();
		
	}

	
	public boolean GetShowTrayIcon(){
		return appSharedPrefs.getBoolean("ShowTrayIcon",true);
	}

	
	
	public long GetAfterScreenOffDelay(){
		// Saved as a string and parsed on every call, with a default of "30"; a stored value that
		// is not a decimal integer makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(appSharedPrefs.getString("AfterScreenOffDelay", "30"));
	}

	
	public void SetIsWidgetLockerUsed(boolean value){
		prefsEditor.putBoolean("IsWidgetLockerUsed", value);
		prefsEditor.commit();
		
	}

	public boolean IsWidgetLockerUsed(){
		return appSharedPrefs.getBoolean("IsWidgetLockerUsed",false);
	}

	
	public boolean UseReverseOrderInHistory(){
		return appSharedPrefs.getBoolean("UseReverseOrderInHistory",true);
	}

	
}
