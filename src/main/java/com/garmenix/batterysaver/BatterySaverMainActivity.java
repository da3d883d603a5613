/*
 * Runs the main screen. It shows and toggles whether the background service runs, whether Wi-Fi
 * and mobile data are controlled, and which wake interval level applies. Every toggle writes its
 * state to AppPreferences first and then redraws its button from the stored value, so the screen
 * reflects saved settings rather than live service or radio state. On each resume it checks
 * expiry; when expired, it stops the service and shows a blocking dialog that points to the store
 * or exits. A preference listener restarts the service when the tray-icon setting changes, so the
 * service picks up the new value.
 */
package com.garmenix.batterysaver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.Helper;
import com.garmenix.library.NetHelper;
import com.garmenix.library.Pref;
import com.google.analytics.tracking.android.EasyTracker;

public class BatterySaverMainActivity extends Activity {

	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; onDestroy
	 * unregisters this same reference.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
    public static String URL_APP_IN_STORE_FULL = "market://details?id=com.garmenix.batterysaver";
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When expired, Back finishes the activity, yet the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (HasExpire() == true)
				finish();
		}
		
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // A hardware Menu key opens settings directly, in addition to the options menu item.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	Intent startSettingsActivity = new Intent(BatterySaverMainActivity.this, SettingsActivity.class);
	    	startActivity(startSettingsActivity);
	        return true;
	    } else {
	        return super.onKeyUp(keyCode, event);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppPreferences appPref = Pref.GetAppPreferences(this);

		// The expiry check runs on every resume, so an app that expires while in the background is
		// caught when the user returns.
		if (HasExpire() == true)
		{
			// The stop is logged and toasted only if the service was actually running; the
			// unconditional stopService after it covers the case where the service runs with no
			// record.
			if (IsServiceRunning(BatterySaverMainActivity.this))
			{
		        stopService(new Intent(BatterySaverMainActivity.this, MainService.class));
		        Toast.makeText(this, R.string.serviceStopped, Toast.LENGTH_SHORT).show();
		         
		        appPref.SaveSrvStatus(false);
		        
			    appPref.AppendCallLog(R.string.serviceStopped);
		        appPref.AppendCallLogDelimiter();
		        
		        updatePowerButton(false);
			}
			
			stopService(new Intent(BatterySaverMainActivity.this, MainService.class));

			AlertDialog dialog = new AlertDialog.Builder(BatterySaverMainActivity.this)
					.setTitle(R.string.UpdateAppTitle)
					.setPositiveButton(R.string.GoToMarket,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(URL_APP_IN_STORE_FULL));
									startActivity(intent);
								}
							})

					.setNegativeButton(R.string.Exit,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();

			// The listener returns true for every key, so the dialog swallows all key presses;
			// Back closes both the dialog and the activity.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface,
						int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						dialog.dismiss();
					}
					return true;
				}
			});

		}
		else
			updatePowerButton(appPref.GetSrvStatus());
			
	}
	
	public boolean HasExpire()
	{
		// Same expiry source that Alarm.setAlarm consults before scheduling.
		return Pref.GetExpireChecker(this).IsExpire();
	}
	
	@Override
	public void onStart()
	{	
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		EasyTracker.getInstance().setContext(this);
		// Hide the title bar on api below 11 and on devices with a hardware menu key
		try
		{
			// The title feature must be requested before setContentView, which is why this block
			// precedes it; any exception is ignored and the default title remains.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// hide title if hard key menu is present
				if (ViewConfiguration.get(this).hasPermanentMenuKey()) 
					requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		}
		catch (Exception e)
		{
		}

		// Clears any expiry notification posted earlier, since the user is now in the app.
		Helper.CancelExpireNotification(this);
		setContentView(R.layout.activity_battery_saver_main);
		final AppPreferences appPref = Pref.GetAppPreferences(this);
		final Activity activity = this; 
		
		// Read before the first-run branch, and used only when this is not the first run.
		boolean isMyServiceRunning = appPref.GetSrvStatus();
		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				// Only the tray-icon key triggers a restart, and only while the stored status says
				// the service is on; other preference changes are ignored here.
				if (key.equals("ShowTrayIcon"))
				{
					if (appPref.GetSrvStatus())
					{
						// restart
						
						stopService(new Intent(BatterySaverMainActivity.this, MainService.class));
						startService(new Intent(BatterySaverMainActivity.this, MainService.class));
					}
				}
			}
		};
		
		appPref.GetSharedPrefs().registerOnSharedPreferenceChangeListener(listener);
				
		// On the very first launch the service is started automatically and logged, just as if the
		// power button had been pressed.
		if (appPref.IsFirstRun())
		{
			appPref.SetFirstRunPassed();
			
			startService(new Intent(BatterySaverMainActivity.this, MainService.class));
	        Toast.makeText(this, R.string.serviceStarted, Toast.LENGTH_SHORT).show();
	        
	        appPref.SaveSrvStatus(true);
	        
	        appPref.AppendCallLog(R.string.serviceStarted);
	        appPref.AppendCallLogDelimiter();
	        
			updatePowerButton(true);
		}
		else
			updatePowerButton(isMyServiceRunning);
		
		updateWiFiButton(appPref.GetWiFiStatus());
		updateMDataButton(appPref.GetMDataStatus());
		updateIntervalButton(appPref.GetEnableLevel());
		
		ImageButton imgBtStartStop = (ImageButton) findViewById(R.id.btImgStartStop);
		imgBtStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle follows the stored service status, not IsServiceRunning, so a service
				// that was stopped outside this screen still counts as on until the button is
				// pressed.
				boolean isEnable = appPref.GetSrvStatus();
				
				if(!isEnable) {
					
					startService(new Intent(BatterySaverMainActivity.this, MainService.class));
			        Toast.makeText(activity, R.string.serviceStarted, Toast.LENGTH_SHORT).show();
			        
			        appPref.SaveSrvStatus(true);
			        
			        appPref.AppendCallLog(R.string.serviceStarted);
			        appPref.AppendCallLogDelimiter();
				}
				else {
					stopService(new Intent(BatterySaverMainActivity.this, MainService.class));
			        Toast.makeText(activity, R.string.serviceStopped, Toast.LENGTH_SHORT).show();
			         
			        appPref.SaveSrvStatus(false);
			        
				    appPref.AppendCallLog(R.string.serviceStopped);
			        appPref.AppendCallLogDelimiter();
				}
				
				updatePowerButton(appPref.GetSrvStatus());
			}
		});

		ImageButton imgBtWiFi = (ImageButton) findViewById(R.id.wifiCheckbox);
		imgBtWiFi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored flag is flipped first; the button and the radio are then both driven
				// from the newly saved value.
				boolean isEnable = appPref.GetWiFiStatus();
				
				if (!isEnable)
					appPref.SaveWiFiStatus(true);
				else
					appPref.SaveWiFiStatus(false);
				
				updateWiFiButton(appPref.GetWiFiStatus());
				NetHelper.ToggleWiFi(activity, appPref.GetWiFiStatus(), true);
			}
		});
		
		ImageButton imgBtMData = (ImageButton) findViewById(R.id.mDataCheckbox);
		imgBtMData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isEnable = appPref.GetMDataStatus();
				
				if (!isEnable)
					appPref.SaveMDataStatus(true);
				else
					appPref.SaveMDataStatus(false);
				
				updateMDataButton(appPref.GetMDataStatus());
				NetHelper.ToggleMobileData(activity, appPref.GetMDataStatus(), true);
			}
		});

		ImageButton imginterval = (ImageButton) findViewById(R.id.intervalCheckbox);
		
		imginterval.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles through levels 0 to 6 on each tap; Alarm reads the saved level when it
				// schedules the next on pass.
				int level = appPref.GetEnableLevel();

				level = GetNextLevel(level);
				
				appPref.SaveEnableLevel(level);
				
				updateIntervalButton(level);
			}
		});

		ImageButton imgHistory = (ImageButton) findViewById(R.id.imgBtHistory);
		imgHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent startCallLogActivity = new Intent(BatterySaverMainActivity.this, LogActivity.class);
				startActivity(startCallLogActivity);
			}
		});
		
		ImageButton imgAbout = (ImageButton) findViewById(R.id.imgBtAbout);
		imgAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(URL_APP_IN_STORE_FULL));
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters with the same listener instance registered in onCreate.
		Pref.GetAppPreferences(this).GetSharedPrefs().unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_battery_saver_main, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_settings:
           
        	Intent startSettingsActivity = new Intent(BatterySaverMainActivity.this, SettingsActivity.class);
			startActivity(startSettingsActivity);
			return true;
		default:
			return super.onOptionsItemSelected(item);
        }
    }	
	
	private void updatePowerButton(boolean isEnabled) {
		
		final ImageButton imgBtStartStop = (ImageButton) findViewById(R.id.btImgStartStop);
		final TextView powerTitle = (TextView) findViewById(R.id.startStopTitle);
		final TextView powerText = (TextView) findViewById(R.id.startStopText);

		if (isEnabled)
		{
			imgBtStartStop.setImageResource(R.drawable.power_button_on);
			powerTitle.setText(R.string.serviceStarted);
			powerText.setText(R.string.StartStopTextEnabled);
		}
		else
		{
			imgBtStartStop.setImageResource(R.drawable.power_button_off);
			powerTitle.setText(R.string.serviceStopped);
			powerText.setText(R.string.StartStopTextDisabled);
		}		
		
	}
	
	private void updateWiFiButton(boolean isEnabled) {
		
		final ImageButton imgBt = (ImageButton) findViewById(R.id.wifiCheckbox);
		final TextView text = (TextView) findViewById(R.id.wifiText);

		if (isEnabled)
		{
			imgBt.setImageResource(R.drawable.checkbox_on);
			text.setText(R.string.ControlWiFiTextEnabled);
		}
		else
		{
			imgBt.setImageResource(R.drawable.checkbox_off);
			text.setText(R.string.ControlWiFiTextDisabled);
		}		
	}
	
	private void updateMDataButton(boolean isEnabled) {
		
		final ImageButton imgBt = (ImageButton) findViewById(R.id.mDataCheckbox);
		final TextView text = (TextView) findViewById(R.id.mDataText);

		if (isEnabled)
		{
			imgBt.setImageResource(R.drawable.checkbox_on);
			text.setText(R.string.ControlmDataTextEnabled);
		}
		else
		{
			imgBt.setImageResource(R.drawable.checkbox_off);
			text.setText(R.string.ControlmDataTextDisabled);
		}		
	}
	
	/**
	 * For example, 3 becomes 4, and 6 becomes 7, which wraps to 0.
	 */
	private int GetNextLevel(int level) {

		level++;
		
		// after the last level (3 hours) wrap around to 0 (never)
		if (level > 6)
			level = 0;
		
		return level;
	}
	
	private void updateIntervalButton(int level) {
		
		final ImageButton imgBt = (ImageButton) findViewById(R.id.intervalCheckbox);
		final TextView valueTitle = (TextView) findViewById(R.id.intervalValue);
		final TextView valueText = (TextView) findViewById(R.id.intervalText);
		
		// Levels 1 to 6 match Alarm's daytime delays of 5, 10, 15, 30 and 60 minutes and 3 hours,
		// and 0 means never turn on. Any other value displays as 15 minutes, the same default
		// Alarm.getDayDelay uses.
		switch (level)
		{
			case 0:
				imgBt.setImageResource(R.drawable.level0);
				valueTitle.setText(R.string.min0);
				valueText.setText(R.string.text_min0);
				break;
			case 1:
				imgBt.setImageResource(R.drawable.level1);
				valueTitle.setText(R.string.min5);
				valueText.setText(R.string.text_min5);
				break;
			case 2:
				imgBt.setImageResource(R.drawable.level2);
				valueTitle.setText(R.string.min10);
				valueText.setText(R.string.text_min10);
				break;
			case 3:
				imgBt.setImageResource(R.drawable.level3);
				valueTitle.setText(R.string.min15);
				valueText.setText(R.string.text_min15);
				break;
			case 4:
				imgBt.setImageResource(R.drawable.level4);
				valueTitle.setText(R.string.min30);
				valueText.setText(R.string.text_min30);
				break;
			case 5:
				imgBt.setImageResource(R.drawable.level5);
				valueTitle.setText(R.string.hour1);
				valueText.setText(R.string.text_hour1);
				break;
			case 6:
				imgBt.setImageResource(R.drawable.level6);
				valueTitle.setText(R.string.hour3);
				valueText.setText(R.string.text_hour3);
				break;
			default:
				imgBt.setImageResource(R.drawable.level3);
				valueTitle.setText(R.string.min15);
				valueText.setText(R.string.text_min15);
				break;
		}
		
	}
	
	/**
	 * Checks the system's list of running services for MainService by class name; unlike
	 * GetSrvStatus, this reflects whether the service is actually running.
	 */
	public static boolean IsServiceRunning(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	        if (MainService.class.getName().equals(service.service.getClassName())) 
	            return true;
	    
	    return false;
	}
}
