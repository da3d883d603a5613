/*
 * Handles phone state broadcasts while holding a partial wake lock, which finally releases even if
 * the work throws. When the state becomes idle, the service is on and unlock mode is chosen, it
 * sets LastDataOn and sends the operation broadcast with screen state false. UnLockReceiver sends
 * the same message after an unlock.
 */
package com.garmenix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver  extends BroadcastReceiver{

	
	public static final String EXTRA_FROM_PHONESTATE = Helper.PackageName + ".EXTRA_FROM_PHONESTATE";

	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		w.acquire();

		try{
            AppPreferences appPref = Pref.GetAppPreferences(context);

            if(intent != null && intent.hasExtra(TelephonyManager.EXTRA_STATE)){


                String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // The state is compared ignoring case, and only idle is handled; ringing and
                // off-hook states fall through with no effect.
                if(stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) ){


                    if(appPref.GetSrvStatus() && appPref.GetUseUnlockInsteadScreenOff()){

                            // ScreenReceiver sends its screen-off broadcast in unlock mode only
                            // while this flag is true, so setting it allows the next one.
                            appPref.SetLastDataOn(true);

                            Intent i = new Intent();
                            i.setAction(MyBroadcast.Operation);
                            i.putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, false);
                            i.putExtra(PhoneStateBroadcastReceiver.EXTRA_FROM_PHONESTATE, true);
                            context.sendBroadcast(i);

                    }

                }

            }

		}
		finally {
			w.release();
		}
		
		
	}

}
