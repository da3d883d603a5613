/*
 * When a broadcast whose action matches LOCK_ACTION, ignoring case, arrives while the service
 * status is on, it saves IsWidgetLockerUsed as true. This receiver only ever sets the flag; it
 * never clears it.
 */
package com.garmenix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetLockerLockReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		AppPreferences appPref = Pref.GetAppPreferences(context);
			        
		if(intent!=null && intent.getAction().equalsIgnoreCase(WidgetLockerLockReceiver.LOCK_ACTION)){
			
			if(appPref.GetSrvStatus()){

				appPref.SetIsWidgetLockerUsed(true);
				Pref.WriteToLog("WidgetLockerLockReceiver SetIsWidgetLockerUsed true");
				
			}
			
			
		}
	}

	public static final String LOCK_ACTION = "com.teslacoilsw.widgetlocker.intent.LOCKED";
	
}
