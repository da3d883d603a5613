/*
 * Starts MainService when the received intent's data string contains this app's package name and
 * the saved service status is on; any other intent is ignored.
 */
package com.garmenix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmenix.batterysaver.MainService;

public class OnUpgradeReceiver  extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(!intent.getDataString().contains(Helper.PackageName) || !Pref.GetAppPreferences(context).GetSrvStatus())
			return;
	
		context.startService(new Intent(context, MainService.class));

	}

}
