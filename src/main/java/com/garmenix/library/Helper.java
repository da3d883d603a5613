/*
 * Static helpers for device state and notifications: charging, keyguard lock, airplane mode, an
 * update notification that can be posted and cancelled, and a persistent notification for a
 * foreground service. Both notifications open BatterySaverMainActivity when tapped.
 */
package com.garmenix.library;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

import com.garmenix.batterysaver.BatterySaverMainActivity;
import com.garmenix.batterysaver.R;

@SuppressWarnings("deprecation")
public class Helper {

	public static String PackageName = "com.garmenix.batterysaver";
	
	
	public static boolean IsPhonePluggedIn(Context context){
		// Passing a null receiver registers nothing and returns the last sticky battery-changed
		// intent, so the current state is read without waiting for a broadcast.
		Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// A missing extra reads as -1, which matches no status or plug constant, so it leaves the
		// result false.
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

	    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

	    boolean ret = false;
	    
	    // Any one of an AC plug, a USB plug or a charging status makes the result true; for
	    // example, a USB plug with a full battery still returns true.
	    if(acCharge == true)
	    	ret = true;
	    
	    if(isCharging == true)
	    	ret = true;

	    if(usbCharge == true)
	    	ret = true;

	    
	    
	    return ret;
	}
	
	
	public static boolean IsPhonelocked(Context context){
		KeyguardManager km = (KeyguardManager) context.getApplicationContext().
				getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}
	
	
	/**
	 * CancelExpireNotification cancels by this same id, so it removes the notification posted
	 * here.
	 */
	private static final int NOTIF_ID = 1;
	public static void AddUpdateNotification(Context context){
		CharSequence text = context.getResources().getString(R.string.UpdateAppTitle);

	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

	    
	    Intent intent = new Intent(context, BatterySaverMainActivity.class);		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notification = new Notification(R.drawable.ic_launcher_disabled, text,
				System.currentTimeMillis());

		notification.setLatestEventInfo(context, context.getResources().getString(R.string.app_name), 
				text, pendingIntent);
		// Default sound and lights play when it is posted, and posting again with the same id
		// replaces the earlier notification.
		notification.defaults=Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS;
	    
	    
	    mNotificationManager.notify(NOTIF_ID, notification);
	    
	}
	

	public static void CancelExpireNotification(Context context){
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

	    
	    mNotificationManager.cancel(NOTIF_ID);
	}
	
	
	public static boolean IsAirplaneModeOn(Context context) {

		return Settings.System.getInt(context.getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		
	}


	/**
	 * Differs from NOTIF_ID, so the service notification and the update notification can be shown
	 * at the same time.
	 */
	private final static int SERVICE_NOTIF_ID = 2;
	public static void StartForeground(Service aService, Context context){
		final CharSequence appName 	= context.getResources().getString(R.string.app_name);
		final Intent showTaskIntent = new Intent(context, BatterySaverMainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
		// stacking a new one.
		showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent contentIntent = 
				PendingIntent.getActivity(context, 0, showTaskIntent, 0);

		final Notification notification = 
				new Notification(
						R.drawable.ic_launcher /* icon */, appName /*tickerText*/, 
						System.currentTimeMillis() /* when */);

		notification.setLatestEventInfo(context, appName,
		        context.getResources().getString(R.string.ServiceRunning), contentIntent);
		// FLAG_NO_CLEAR keeps a clear-all from removing this notification while the service is in
		// the foreground.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		aService.startForeground(SERVICE_NOTIF_ID, notification);
	}
	
}
