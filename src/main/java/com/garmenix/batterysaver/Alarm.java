/*
 * Turns Wi-Fi and mobile data off after the screen goes off and back on again on a schedule,
 * driving itself entirely through one repeating alarm broadcast. onReceive reads the alarm's
 * extras to choose between an "on" pass, which restores the radios and schedules the next "off",
 * and an "off" pass, which first samples network throughput every five seconds until it sees
 * enough quiet. Only then does the off pass cut the radios and schedule the next "on". All
 * scheduling funnels through setAlarm, so at most one alarm of this receiver is pending at a time.
 * The counters used across passes are static and live only as long as the process.
 */
package com.garmenix.batterysaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.Helper;
import com.garmenix.library.NetHelper;
import com.garmenix.library.NetStat;
import com.garmenix.library.NetStatResult;
import com.garmenix.library.NetStatStatus;
import com.garmenix.library.Pref;
import com.garmenix.library.Screen;

import java.util.Calendar;

public class Alarm extends BroadcastReceiver {

	public static final boolean IsDebug = false;
	
	private static final String EXTRA_Enable = Helper.PackageName + ".Enable";
	/**
	 * Present only on off alarms; holds the net-stat step (GoCheck or CheckActive) that the next
	 * pass should run.
	 */
	private static final String EXTRA_CheckNetStat = Helper.PackageName + ".CheckNetStat";
	/**
	 * When true on an off pass, the current radio states are saved as the user's manual-off flags
	 * before the radios are cut.
	 */
	private static final String EXTRA_CheckManualWiFiOff = Helper.PackageName + ".CheckManualWiFiOff";
	private static final int NET_CHECK_INTERVAL = 5 * 1000;
	private static final float NET_CHECK_TOTAL_KBYTES_SEC = 2;
	/**
	 * Number of consecutive quiet samples needed before turning off: three samples at
	 * NET_CHECK_INTERVAL each means roughly 15 seconds of quiet.
	 */
	private static final int MaxIterationIndex = 3;
	/**
	 * Counts consecutive quiet samples across separate broadcasts, so it must be static; it is
	 * reset on GoCheck and on any busy sample.
	 */
	private static int IterationIndex = 0;
	/**
	 * Time of the last "waiting for net activity" log entry, used to write that entry at most once
	 * per LogNetActivityOnceInSec.
	 */
	private static long LastWaitNetActivityLogged = 0;
	private static final long LogNetActivityOnceInSec = 60 * 1000;

	public static final long TURN_ON_DELAY = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	public static final long TURN_ON_DELAY_NIGHT = AlarmManager.INTERVAL_HOUR * 3;

	/**
	 * 
	 * @return delay in millis
	 */
	public static long GetOffDelayAfterScreenOff(Context context)
	{
		// The stored value is treated as seconds; for example, 60 gives (60 - 15) * 1000 = 45000
		// ms.
		long delay = Pref.GetAppPreferences(context).GetAfterScreenOffDelay();
		
		// 15 seconds less than the configured delay
		long delayInSec = delay - 15;
		
		return delayInSec * 1000;		
	}
	
	private static void WriteToLog(String text)
	{
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the handler toggles radios and schedules
		// the next alarm; the finally block releases it on every exit, including the early return.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire();
		
		try
		{
			final AppPreferences appPref = Pref.GetAppPreferences(context);

			// Broadcasts without the enable extra are ignored; every alarm built by setAlarm
			// carries it.
			if(intent != null && intent.hasExtra(EXTRA_Enable))
			{
				if (Helper.IsAirplaneModeOn(context))
				{
					// do nothing!
					return;
				}
				
				boolean enable = intent.getBooleanExtra(EXTRA_Enable, false);
				if(enable)
				{
					WriteToLog("Turn On Alarm !!!!!!!!!!");
					
					// A radio is switched back on only if the user has it under control here and
					// did not switch it off manually before the last off pass.
					if(!appPref.IsWiFiManuallyOff() && Pref.GetAppPreferences(context).GetWiFiStatus())
						NetHelper.ToggleWiFi(context, true);					

					if(!appPref.IsMDataManuallyOff() && Pref.GetAppPreferences(context).GetMDataStatus())
						NetHelper.ToggleMobileData(context, true);
					
					if(!appPref.IsWiFiManuallyOff() || !appPref.IsMDataManuallyOff())
						appPref.AppendCallLogDelimiter();
					
					// Each on pass immediately schedules the next off pass, so the on/off cycle
					// keeps running.
					SetAlarmOff(context, GetOffDelayAfterScreenOff(context));
				}
				else
				{
					boolean needTurnOffNormally = true;
					
					// check net stat
					if(intent.hasExtra(EXTRA_CheckNetStat))
					{
						int netStatStatus = intent.getIntExtra(EXTRA_CheckNetStat, NetStatStatus.NotActive);
						boolean IsWiFiManuallyCheckOff = false;
						
						if (intent.hasExtra(EXTRA_CheckManualWiFiOff) && intent.getBooleanExtra(EXTRA_CheckManualWiFiOff, false))
							IsWiFiManuallyCheckOff = true;
						
						// Clamps the static counter into 0..MaxIterationIndex in case it was left
						// out of range.
						if (IterationIndex < 0 || IterationIndex > MaxIterationIndex)
							IterationIndex = 0;
						
						// 1 - start checking, 2 - check net activity
						switch (netStatStatus)
						{
							case NetStatStatus.GoCheck:
							{
								WriteToLog("CheckNetStat, NetStatStatus.GoCheck");
								
								// cleaning net stats
								NetStat.Init();
								
								IterationIndex = 0;
								
								// Backdates the last log time by just over a minute so that the
								// first busy sample of this check is logged at once.
								LastWaitNetActivityLogged = System.currentTimeMillis() - LogNetActivityOnceInSec - 1;
								
								// go check
								setAlarm(context, false, NET_CHECK_INTERVAL, IsWiFiManuallyCheckOff, NetStatStatus.CheckActive);
								
								needTurnOffNormally = false;
								
								break;
							}
							case NetStatStatus.CheckActive:
							{
								// Throughput is measured over the interval since the previous
								// NetStat sample; NetStat.Init on GoCheck starts that interval.
								NetStatResult netResult = NetStat.GetKBytesPerSecByInterval();
								
								IterationIndex++;

								// Traffic of 2 KB/s or more counts as busy, which postpones the
								// off pass and restarts the quiet count.
								if (netResult.SendedOrReceivedkbSec >= NET_CHECK_TOTAL_KBYTES_SEC)
								{
									// reset index
									IterationIndex = 0;
									
									// log net activity
									if (System.currentTimeMillis() > (LastWaitNetActivityLogged + LogNetActivityOnceInSec))
									{
										appPref.AppendCallLog(R.string.WaitingForNetActivity);
										LastWaitNetActivityLogged = System.currentTimeMillis();
									}

									WriteToLog("CheckNetStat, index:" + IterationIndex 
											+ " SendedOrReceivedkbSec = " + netResult.SendedOrReceivedkbSec + "kb\\s go recheck"
											);
									
									// go recheck
									setAlarm(context, false, NET_CHECK_INTERVAL, IsWiFiManuallyCheckOff, NetStatStatus.CheckActive);
									
									needTurnOffNormally = false;
									
								}
								else
								{
									// check iteration index
									if (IterationIndex < MaxIterationIndex)
									{
										WriteToLog("CheckNetStat, index: " + IterationIndex 
												+ " SendedOrReceivedkbSec < " + NET_CHECK_TOTAL_KBYTES_SEC + "kb\\s; go next"
												);

										// go new iteration
										setAlarm(context, false, NET_CHECK_INTERVAL, IsWiFiManuallyCheckOff, NetStatStatus.CheckActive);
										
										needTurnOffNormally = false;
									}
									else {
										WriteToLog("CheckNetStat, index: " + IterationIndex 
												+ " SendedOrReceivedkbSec < " + NET_CHECK_TOTAL_KBYTES_SEC + "kb\\s; go normal off"
												);
									}
								}
								break;
							}
						}
					}
					
					// The radios are turned off only while the screen is reported off; otherwise
					// nothing is rescheduled and the cycle stops at this pass.
					if(needTurnOffNormally && MainService.GetScreenState() == Screen.Disabled)
					{
						if (intent.hasExtra(EXTRA_CheckManualWiFiOff))
						{
							if (intent.getBooleanExtra(EXTRA_CheckManualWiFiOff, false) == true)
							{
								// Records whether each radio is already off at this moment, so the
								// next on pass leaves radios alone that the user turned off.
								Pref.GetAppPreferences(context).SaveIsWiFiManuallyOff(!NetHelper.IsWiFiEnabled(context));
								Pref.GetAppPreferences(context).SaveIsMDataManuallyOff(!NetHelper.IsMobileDataEnabled(context));
							}
						}
						
						WriteToLog("Turn Off Alarm !!!!!!!!!!");
						
						NetHelper.ToggleWiFi(context, false);					
						NetHelper.ToggleMobileData(context, false);

						if(appPref.GetWiFiStatus() || appPref.GetMDataStatus())
							appPref.AppendCallLogDelimiter();
						
						// level 0 - never turn on
						if(appPref.GetEnableLevel() != 0)
							SetAlarmOn(context, getNextDelayInterval(context));

						appPref.CheckLogNeedFlush();
						
					}
				}
			}
		}
		finally {
			wakeLock.release();
		}
	}

	/**
	 * Produces a readable delay for logging using whole-unit integer division with strict bounds:
	 * 5,400,000 ms gives "1 hours", and exactly 3,600,000 ms gives "60 minutes".
	 */
	private static String getFormatInterval(long interval)
	{
		String text = "";
		
		if (interval > 3600000L)
			text = (interval / 3600000L) + " hours";
		else if (interval > 60000L)
			text = (interval / 60000L) + " minutes";
		else if (interval > 1000L)
			text = (interval / 1000L) + " seconds";
		else
			text = interval + " millisec";
			
		return text;
	}
	
	/**
	 * Picks the delay until the next on pass. At night it waits three hours if that still lands in
	 * the night; otherwise it waits until 06:00 today. For example, at 04:30 the time plus three
	 * hours is 07:30, which is outside the night, so the delay runs to 06:00, about 1.5 hours. At
	 * 01:00 the time plus three hours is 04:00, so the delay is three hours.
	 */
	private long getNextDelayInterval(Context context) {
		
		long delay = 0;
		
		if (isNight())
		{
			Calendar curTimePlusThreeH = Calendar.getInstance();
			curTimePlusThreeH.add(Calendar.HOUR_OF_DAY, 3);
			
			if (isInInterval(curTimePlusThreeH))
			{
				delay = TURN_ON_DELAY_NIGHT;
			}
			else
			{
				Calendar currentDate = Calendar.getInstance();
				
				// Only the hour and minute are set, so the seconds and milliseconds carry over
				// from the current time.
				Calendar dueDate = Calendar.getInstance();
				// Set Execution hour
				dueDate.set(Calendar.HOUR_OF_DAY, 06);
				dueDate.set(Calendar.MINUTE, 00);
				
				delay = dueDate.getTimeInMillis() - currentDate.getTimeInMillis();
			}
		}
		else
		{
			delay = getDayDelay(context);
		}
		
		return delay;
	}

	/**
	 * Maps the enable level to a daytime wake interval in milliseconds; level 0 and unknown levels
	 * keep the 15-minute default. The largest value, 10,800,000 ms, fits in an int.
	 */
	private int getDayDelay(Context context) {
		int delay = 15 * 60 * 1000;
		
		int level = Pref.GetAppPreferences(context).GetEnableLevel();
		switch (level)
		{
			case 3:
				delay = 15 * 60 * 1000;
				break;
			case 2:
				delay = 10 * 60 * 1000;
				break;
			case 1:
				delay = 5 * 60 * 1000;
				break;
			case 4:
				delay = 30 * 60 * 1000;
				break;
			case 5:
				delay = 60 * 60 * 1000;
				break;
			case 6:
				delay = 3 * 60 * 60 * 1000;
				break;
			case 0:
				break;
		}
		
		return delay;
	}

	private boolean isNight()
	{
		// Get current date of calendar which point to the current device time
		return isInInterval(Calendar.getInstance());
	}

	/**
	 * Night is hours 0 through 5 of the given calendar's own time zone and date.
	 */
	private boolean isInInterval(Calendar calendar) {
		// Night hours: 00:00 - 05:59
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return hour >= 00 && hour < 06;
	}

	public void SetAlarmOn(Context context, long millisInterval)
	{		
		setAlarm(context, true, millisInterval, false, NetStatStatus.GoCheck);
	}

	public static void SetAlarmOffWithIsWiFiManualOffCheck(Context context, long millisInterval)
	{
		setAlarm(context, false, millisInterval, true, NetStatStatus.GoCheck);
	}

	public static void SetAlarmOff(Context context, long millisInterval)
	{		
		setAlarm(context, false, millisInterval, false, NetStatStatus.GoCheck);
	}
	
	/**
	 * The shared builder for every alarm. Request code 0 with FLAG_CANCEL_CURRENT means a new
	 * alarm replaces any pending one, since extras don't count when matching PendingIntents.
	 * RTC_WAKEUP fires at wall-clock time even while the device sleeps. When the expire checker
	 * reports expiry, no alarm is set; the service is stopped instead, marked stopped, logged, and
	 * an update notification is shown.
	 */
	private static void setAlarm(Context context, boolean enable, long millisInterval, boolean checkManualWiFi, int netStatStatus)
	{
		if (!Pref.GetExpireChecker(context).IsExpire())
		{
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	
			Intent intent = new Intent(context, Alarm.class);
			
			intent.putExtra(EXTRA_Enable, enable);
			if (checkManualWiFi == true)
				intent.putExtra(EXTRA_CheckManualWiFiOff, true);
			
			// The net-stat step is attached only to off alarms; any status other than GoCheck or
			// CheckActive attaches no step, so the off pass turns off without sampling.
			if (enable == false)
			{
				switch (netStatStatus)
				{
					case NetStatStatus.GoCheck:
						intent.putExtra(EXTRA_CheckNetStat, NetStatStatus.GoCheck);
						break;
					case NetStatStatus.CheckActive:
						intent.putExtra(EXTRA_CheckNetStat, NetStatStatus.CheckActive);
						break;
				}
			}
			
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millisInterval, pi);
	
			if(enable)
				WriteToLog("Set Alarm On, delay " + getFormatInterval(millisInterval));
			else
				WriteToLog("Set Alarm Off, delay " + getFormatInterval(millisInterval));
			
		}
		else
		{
			WriteToLog("Need update version");
			context.stopService(new Intent(context, MainService.class));
			
			AppPreferences appPref = Pref.GetAppPreferences(context);
			appPref.SaveSrvStatus(false);
			appPref.AppendCallLog(R.string.serviceStopped);
			appPref.AppendCallLogDelimiter();
			
			Helper.AddUpdateNotification(context);
		}
	}

	public static void CancelAlarm(Context context)
	{
		Intent intent = new Intent(context, Alarm.class);
		// An intent with no extras still matches the pending alarm's PendingIntent, because
		// matching ignores extras, so this cancels whichever alarm is scheduled.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);

		WriteToLog("Cancel Alarm");

	}
}
