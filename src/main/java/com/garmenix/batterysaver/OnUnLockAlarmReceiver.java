/*
 * Handles a delayed alarm broadcast: only when IsAlarmActive is set, unlock-instead-of-screen-off
 * mode is on and the service is enabled does it check the lock state, and if the phone is not
 * locked it re-sends the unlock broadcast through UnLockReceiver.
 */
package com.garmenix.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmenix.library.Helper;
import com.garmenix.library.Pref;
import com.garmenix.library.UnLockReceiver;

public class OnUnLockAlarmReceiver extends BroadcastReceiver {

	public static boolean IsAlarmActive = false;
	private static final long DELAY_MS = 300;
	
	@SuppressWarnings("unused")
	private static void WriteToLog(String text)
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && IsAlarmActive &&
				Pref.GetAppPreferences(context).GetUseUnlockInsteadScreenOff() && 
				Pref.GetAppPreferences(context).GetSrvStatus())
		{
			if (!Helper.IsPhonelocked(context)) {
				UnLockReceiver.SendBroadcast(context);
				WriteToLog("OnUnLockAlarmReceiver calls to enable");
			}
			else {
				WriteToLog("OnUnLockAlarmReceiver Phone is locked - all good");
			}
		}
	}

}
