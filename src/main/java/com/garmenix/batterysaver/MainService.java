/*
 * Long-running service that, on creation, publishes itself in SelfLink, optionally goes
 * foreground, and registers three receivers: one for screen on/off, one for user-present plus an
 * extra unlock action, and one for the lock action. onDestroy removes the foreground notification,
 * unregisters the same three receivers and cancels the Alarm. The static screen state starts as
 * Screen.Enabled and is changed by receivers through SetScreenState; onStartCommand asks to be
 * recreated after being killed.
 */
package com.garmenix.batterysaver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.Helper;
import com.garmenix.library.Pref;
import com.garmenix.library.Screen;
import com.garmenix.library.ScreenReceiver;
import com.garmenix.library.UnLockReceiver;
import com.garmenix.library.WidgetLockerLockReceiver;

public class MainService extends Service {
	
	private  BroadcastReceiver mReceiver;
	private  BroadcastReceiver lockReceiver;
	private BroadcastReceiver widgetLockerLockReceiver;
	/**
	 * Static, so it is read and written without a service reference and outlives any single
	 * service instance within the process; OperationsReceiver writes it.
	 */
	private static int ScreenState = Screen.Enabled;
	public static MainService SelfLink = null;


	
	@SuppressWarnings("unused")
	private static void WriteToLog(String txt)
	{
	}
	
	public static void SetScreenState(int state)
	{
		ScreenState = state;
	}
	public static int GetScreenState()
	{
		return ScreenState;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {		
		super.onCreate();	
		SelfLink = this;
		AppPreferences appPref = Pref.GetAppPreferences(getApplicationContext());
		if(appPref.GetShowTrayIcon())		
            Helper.StartForeground(SelfLink, this); // show foreground icon		
		
		WriteToLog("Service onCreate");		

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		
		IntentFilter filter1 = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter1.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
		lockReceiver = new UnLockReceiver();
		registerReceiver(lockReceiver, filter1);
		
		IntentFilter filter2 = new IntentFilter(WidgetLockerLockReceiver.LOCK_ACTION);
		widgetLockerLockReceiver = new WidgetLockerLockReceiver();
		registerReceiver(widgetLockerLockReceiver, filter2);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// ask the system to recreate the service if it is killed
		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		WriteToLog("Service onDestroy");
		stopForeground(true); // discard foreground icon		
		// Each receiver registered in onCreate must be unregistered here, or the service context
		// leaks it.
		unregisterReceiver(mReceiver);
		unregisterReceiver(lockReceiver);
		unregisterReceiver(widgetLockerLockReceiver);
		Alarm.CancelAlarm(this);
		super.onDestroy();
	}

}
