/*
 * On a received broadcast, if the saved service status is on, posts an update notification when
 * the expiry check reports expiry, otherwise starts MainService and records the start in the call
 * log.
 */
package com.garmenix.batterysaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.ExpireChecker;
import com.garmenix.library.Helper;
import com.garmenix.library.Pref;

public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppPreferences appPref = Pref.GetAppPreferences(context);
		// Nothing happens when the service status is off, so a disabled service stays off after
		// this broadcast.
		if (appPref.GetSrvStatus()) {
			
			if (new ExpireChecker(context).IsExpire()) {
				Helper.AddUpdateNotification(context);
			} else {
				context.startService(new Intent(context, MainService.class));
				appPref.AppendCallLog(R.string.serviceStarted);
				appPref.AppendCallLogDelimiter();
			}
		}
	}

}
