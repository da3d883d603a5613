/*
 * Drives the app's alarm chain the way the system would: a screen-off operation broadcast
 * schedules an alarm, firing that alarm starts the traffic check, and later fired alarms act as
 * polls that decide whether Wi-Fi goes off and when an enable alarm follows. Each test first
 * changes the clock's zone, the traffic counter, preferences or the screen state, then checks
 * Wi-Fi, the history log and the next queued alarm. The default time zone is shared by the whole
 * JVM, so restoreZone puts it back after every test.
 */
package com.garmenix.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;

import com.garmenix.library.MyBroadcast;
import com.garmenix.library.Screen;
import com.garmenix.library.ScreenReceiver;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTrafficStats;

public class AlarmTest extends AppTestBase {

	/**
	 * One minute in milliseconds; delays are compared to multiples of it with a 5000 ms tolerance.
	 */
	private static final long MINUTE = 60 * 1000;
	/**
	 * Read when JUnit builds the test instance, which happens before the test body can call
	 * atHour.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(savedZone);
	}

	/** Sets the default time zone so that the wall clock's hour is the given one. */
	private static void atHour(int hour) {
		// Only the hour is shifted: the offset is the wanted hour minus the current UTC hour,
		// wrapped into 0..23. For example, UTC 22 and hour 1 give (1 - 22 + 24) % 24 = 3, an
		// offset of 10800000 ms.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3600000, "test"));
	}

	/** Fires the scheduled alarm's PendingIntent, as AlarmManager does. */
	private void fire() throws Exception {
		// getNextScheduledAlarm removes the alarm from the shadow queue, so each fire consumes one
		// alarm; it is null, and this throws, when nothing is queued.
		alarms.getNextScheduledAlarm().operation.send();
		// The PendingIntent only queues its broadcast; idling the main looper delivers it before
		// the next step.
		idle();
	}

	/** Traffic polls, more than a second apart, as the app spaces its own. */
	private void poll(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// A real sleep, since the app measures the time between polls; the test at 115 shows a
			// poll within a second of the start counts differently.
			Thread.sleep(1100);
			fire();
		}
	}

	/** Screen off, then its off alarm starts the traffic check. */
	private void screenOffAndStartCheck() throws Exception {
		send(new Intent(MyBroadcast.Operation).putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, true));
		fire();
	}

	@Test
	public void offAlarmAfterQuietTrafficTurnsRadiosOffAndEnableAlarmTurnsThemOn() throws Exception {
		// Noon keeps the daytime enable delay; at 1 a.m. the same chain waits 180 minutes instead.
		atHour(12);
		screenOffAndStartCheck();
		// Two quiet polls still leave Wi-Fi on; the third one below turns it off.
		poll(2);
		assertTrue(wifi.isWifiEnabled());
		poll(1);

		assertFalse(wifi.isWifiEnabled());
		assertFalse(prefs.IsWiFiManuallyOff());
		assertTrue(log().endsWith(" WiFi disabled\n[:]"));
		// The 15-minute enable delay is the default level, which the main screen shows as "15
		// minutes".
		assertEquals(15 * MINUTE, nextAlarmDelay(), 5000);

		// Firing the enable alarm turns Wi-Fi back on and queues the next off alarm about 15
		// seconds away.
		fire();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(log().contains(" WiFi enabled\n"));
		assertEquals(15000, nextAlarmDelay(), 5000);
	}

	@Test
	public void trafficRestartsTheQuietCount() throws Exception {
		screenOffAndStartCheck();
		// Adds 10 MiB to the current received-bytes total so the next poll sees network activity.
		ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + 10 * 1024 * 1024);
		poll(1);
		assertTrue(log().endsWith(" Waiting for network activity to end\n"));
		// After the traffic, two more quiet polls do not reach three, so Wi-Fi stays on and an
		// alarm is still queued.
		poll(2);

		assertTrue(wifi.isWifiEnabled());
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void pollLessThanASecondAfterTheCheckStartsCountsAsQuiet() throws Exception {
		screenOffAndStartCheck();
		// Fired right away, without poll's sleep, so less than a second after the check began.
		fire();
		poll(2);

		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void levelZeroSchedulesNoEnableAlarm() throws Exception {
		// Level 0 is the "Never" interval, so no enable alarm follows the radios going off.
		prefs.SaveEnableLevel(0);
		screenOffAndStartCheck();
		poll(3);

		assertFalse(wifi.isWifiEnabled());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void atNightEnableAlarmWaitsThreeHours() throws Exception {
		atHour(1);
		screenOffAndStartCheck();
		poll(3);

		assertEquals(180 * MINUTE, nextAlarmDelay(), 5000);
	}

	@Test
	public void offAlarmDoesNothingWhileScreenIsOn() throws Exception {
		screenOffAndStartCheck();
		// The screen is marked on in the middle of the check, so the polls that follow turn
		// nothing off and queue nothing.
		MainService.SetScreenState(Screen.Enabled);
		poll(3);

		assertTrue(wifi.isWifiEnabled());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void alarmDoesNothingInAirplaneMode() throws Exception {
		// Queues an enable alarm directly, without the screen-off path.
		new Alarm().SetAlarmOn(app, 0);
		wifi.setWifiEnabled(false);
		ShadowSettings.setAirplaneMode(true);
		fire();

		assertFalse(wifi.isWifiEnabled());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void enableAlarmLeavesRadioSwitchedOffByHand() throws Exception {
		// The manual-off flag makes the enable alarm skip Wi-Fi.
		prefs.SaveIsWiFiManuallyOff(true);
		wifi.setWifiEnabled(false);
		new Alarm().SetAlarmOn(app, 0);
		fire();

		assertFalse(wifi.isWifiEnabled());
		assertFalse(log().contains("WiFi enabled"));
	}

	@Test
	public void expiredVersionStopsServiceInsteadOfSettingAlarm() {
		prefs.SaveSrvStatus(true);
		// The expired checker has to be installed before the broadcast, which reads it.
		expire();
		send(new Intent(MyBroadcast.Operation).putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, true));

		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStoppedService()));
		assertFalse(prefs.GetSrvStatus());
		assertTrue(log().endsWith(" Service stopped\n[:]"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void logPastThousandGroupsDropsOldestFiveHundred() {
		StringBuilder log = new StringBuilder();
		// 1000 groups, each ending with the "[:]" separator: still under the limit, so the log
		// stays unchanged.
		for (int i = 0; i < 1000; i++)
			log.append(i).append("[:]");
		prefs.SaveCallLog(log.toString());
		prefs.CheckLogNeedFlush();
		assertEquals(log.toString(), log());

		// The 1001st group trims the log to groups 500 through 1000; split drops the trailing
		// empty string, giving 501 pieces.
		prefs.SaveCallLog(log + "1000[:]");
		prefs.CheckLogNeedFlush();
		assertTrue(log().startsWith("500[:]501[:]"));
		assertEquals(501, log().split("\\[:\\]").length);
	}
}
