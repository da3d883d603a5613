/*
 * In unlock mode with the service on, any broadcast it gets sets LastDataOn and sends the
 * operation broadcast with screen state false, marked as coming from an unlock.
 */
package com.garmenix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnLockReceiver  extends BroadcastReceiver{

	
	public static final String EXTRA_FROM_UNLOCK = Helper.PackageName + ".EXTRA_FROM_UNLOCK";

	@Override
	public void onReceive(Context context, Intent intent) {

		AppPreferences appPref = Pref.GetAppPreferences(context);
		
		if(appPref.GetSrvStatus()){

			if(appPref.GetUseUnlockInsteadScreenOff()){

				SendBroadcast(context);
				
				
				
			}
		}	
	}

	/**
	 * Checks no settings itself and sends whenever called; onReceive does the service and mode
	 * checks first.
	 */
	public static void SendBroadcast(Context context) {
		AppPreferences appPref = Pref.GetAppPreferences(context);

			appPref.SetLastDataOn(true);

			{
		    	Intent i = new Intent();
				i.setAction(MyBroadcast.Operation);
				i.putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, false);
				i.putExtra(UnLockReceiver.EXTRA_FROM_UNLOCK, true);
				context.sendBroadcast(i);
			}
	}

}
