/*
 * Applies screen on/off transitions carried in an intent extra while holding a partial wake lock
 * so the CPU stays up for the work. On screen on it records the state in MainService, logs which
 * source caused it, cancels the Alarm and re-enables WiFi and mobile data when they were on and
 * not switched off by hand. On screen off it records the disabled state and, unless the phone is
 * plugged in, schedules the Alarm with the configured delay.
 */
package com.garmenix.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.Helper;
import com.garmenix.library.NetHelper;
import com.garmenix.library.PhoneStateBroadcastReceiver;
import com.garmenix.library.Pref;
import com.garmenix.library.Screen;
import com.garmenix.library.ScreenReceiver;
import com.garmenix.library.UnLockReceiver;

public class OperationsReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static void WriteToLog(String txt)
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Acquired before the try so the finally block always has a held lock to release; every
        // path out of the try, including the early return, still releases it.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();  
        
		try {
			AppPreferences appPref = Pref.GetAppPreferences(context);
			if (intent != null) {
				// Intents without the screen-state extra are ignored rather than read as screen
				// on, which the false default below would otherwise imply.
				if (!intent.hasExtra(ScreenReceiver.EXTRA_SCREEN_STATE)) return;
					try {	
								
						boolean fromCallStateReceiver =
				                intent.getBooleanExtra(
				                		PhoneStateBroadcastReceiver.EXTRA_FROM_PHONESTATE, 
				                        false);
						
						boolean fromUnlockReceiver =
				                intent.getBooleanExtra(
				                		UnLockReceiver.EXTRA_FROM_UNLOCK, 
				                        false);
						
						boolean screenOff = intent.getBooleanExtra(ScreenReceiver.EXTRA_SCREEN_STATE, false);
					
						if (!screenOff) {
							WriteToLog("OperationsReceiver screen on");
							MainService.SetScreenState(Screen.Enabled);
							appPref.SetIsWidgetLockerUsed(false);
							// The phone-state flag wins if both source flags are set; with
							// neither, the entry is a plain screen-enable.
							if (fromCallStateReceiver)
								appPref.AppendCallLog(R.string.CallEnded);
							else if (fromUnlockReceiver)
								appPref.AppendCallLog(R.string.ScreenUnlocked);
							else
								appPref.AppendCallLog(R.string.screenEnabled);
							Alarm.CancelAlarm(context);
							
							if (!appPref.IsWiFiManuallyOff()) {
								if (appPref.GetWiFiStatus()) {
									NetHelper.ToggleWiFi(context, true);
								}
							}
							if (!appPref.IsMDataManuallyOff()) {
								if (appPref.GetMDataStatus()) {
									NetHelper.ToggleMobileData(context, true);
								}
							}
							appPref.AppendCallLogDelimiter();
						} else {
							WriteToLog("OperationsReceiver screen off");
							MainService.SetScreenState(Screen.Disabled);
							appPref.AppendCallLog(R.string.screenDisabled);
							if (!Helper.IsPhonePluggedIn(context)) {
								Alarm.SetAlarmOffWithIsWiFiManualOffCheck(context, Alarm.GetOffDelayAfterScreenOff(context));
							}
						}
					} catch (Exception ex) {
						WriteToLog("onStart error: " + ex.getMessage());
					}
				}
		} finally  {
	         wl.release();
	     }
		
	}

}
