/*
 * Forwards screen on and off events as the operation broadcast while the saved service status is
 * on, and does nothing in airplane mode. A partial wake lock is held and released in finally, also
 * on the early return.
 */
package com.garmenix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class ScreenReceiver  extends BroadcastReceiver{

	public static String EXTRA_SCREEN_STATE = Helper.PackageName + ".screen_state";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		w.acquire();

		try{
			AppPreferences appPref = Pref.GetAppPreferences(context);
			
			if(intent != null){
			    	
			    
			    if(Helper.IsAirplaneModeOn(context))
			    	return;
			    
			    if(appPref.GetSrvStatus()){
			    
			    	// True for screen-off and false for any other action, so the extra sent below
			    	// is true when the screen went off.
			    	boolean enabled = intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
			    	
		    		if(!appPref.GetUseUnlockInsteadScreenOff()){
				    	Intent i = new Intent();
						i.setAction(MyBroadcast.Operation);
		    			i.putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, enabled);
		    			context.sendBroadcast(i);
		    		}
		    		else{
		    			// In unlock mode only screen-off is sent. Clearing the flag means repeated
		    			// screen-offs send nothing until UnLockReceiver or
		    			// PhoneStateBroadcastReceiver sets it again.
		    			if(enabled && appPref.GetLastDataOn()){
		    				appPref.SetLastDataOn(false);

		    				{
		    			    	Intent i = new Intent();
			    				i.setAction(MyBroadcast.Operation);
			    				i.putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, true);
			    				context.sendBroadcast(i);
		    				}
		    				
		    			}
		    		}	
			    		
			    }
			}
		}
		finally {
			w.release();
		}
		
		
	}

}
