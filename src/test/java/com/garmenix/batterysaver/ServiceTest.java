/*
 * Runs the service and its broadcast receivers against system intents: screen off and on, unlock,
 * phone state, boot, package upgrade and the unlock alarm. The service flag, unlock mode, airplane
 * mode and the battery decide whether each broadcast logs an entry, queues or cancels an alarm, or
 * starts the service. runningService stores the flag before creating MainService, because the
 * receivers read it. Results are read from the log, the screen state, the alarm queue and the
 * registered receivers.
 */
package com.garmenix.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.garmenix.library.Helper;
import com.garmenix.library.MyBroadcast;
import com.garmenix.library.OnUpgradeReceiver;
import com.garmenix.library.Screen;
import com.garmenix.library.ScreenReceiver;
import com.garmenix.library.UnLockReceiver;
import com.garmenix.library.WidgetLockerLockReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

public class ServiceTest extends AppTestBase {

	/**
	 * Shared by all tests and never changed, so it can be static.
	 */
	private static final Intent SCREEN_OFF = new Intent(Intent.ACTION_SCREEN_OFF);

	private ServiceController<MainService> runningService() {
		// Stored before create, since the receivers check the flag on each broadcast.
		prefs.SaveSrvStatus(true);
		return Robolectric.buildService(MainService.class).create();
	}

	private void unlockMode() {
		prefs.GetSharedPrefs().edit().putBoolean("UseUnlockInsteadScreenOff", true).commit();
	}

	private int count(String entry) {
		// split with limit -1 keeps trailing empties, so n matches give n + 1 pieces. For example,
		// "t Screen disabled\n" splits into "t" and "", so the count is 1.
		return log().split(" " + entry + "\n", -1).length - 1;
	}

	private List<Class<?>> registeredReceivers() {
		List<Class<?>> receivers = new ArrayList<>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			receivers.add(wrapper.broadcastReceiver.getClass());
		return receivers;
	}

	@Test
	public void serviceShowsTrayIconRegistersReceiversAndCleansUpOnDestroy() {
		ServiceController<MainService> service = runningService();
		// With ShowTrayIcon at its default, the service runs in the foreground with a
		// notification.
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		List<Class<?>> runtimeReceivers =
				Arrays.asList(ScreenReceiver.class, UnLockReceiver.class, WidgetLockerLockReceiver.class);
		assertTrue(registeredReceivers().containsAll(runtimeReceivers));
		// Queued so that the destroy below can be shown to cancel it.
		Alarm.SetAlarmOff(app, 60000);

		service.destroy();
		assertTrue(Collections.disjoint(registeredReceivers(), runtimeReceivers));
		assertNull(alarms.peekNextScheduledAlarm());

		// A second service, created after the tray icon is turned off, posts no foreground
		// notification.
		prefs.GetSharedPrefs().edit().putBoolean("ShowTrayIcon", false).commit();
		assertNull(shadowOf(runningService().get()).getLastForegroundNotification());
	}

	@Test
	public void screenOffLogsAndSchedulesOffAlarmWithManualCheck() {
		runningService();
		send(SCREEN_OFF);

		assertTrue(log().endsWith(" Screen disabled\n"));
		assertEquals(Screen.Disabled, MainService.GetScreenState());
		// The off alarm is about 15 seconds away and carries the CheckManualWiFiOff extra.
		assertEquals(15000, nextAlarmDelay(), 2000);
		Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertTrue(alarm.getBooleanExtra(Helper.PackageName + ".CheckManualWiFiOff", false));
	}

	@Test
	public void screenOffDoesNothingWithServiceFlagOffOrInAirplaneMode() {
		// Created without the flag: screen off is ignored. Then, with the flag on, airplane mode
		// blocks it too.
		Robolectric.buildService(MainService.class).create();
		send(SCREEN_OFF);
		prefs.SaveSrvStatus(true);
		ShadowSettings.setAirplaneMode(true);
		send(SCREEN_OFF);

		assertEquals("", log());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void screenOnCancelsAlarmAndTurnsControlledRadiosOn() {
		runningService();
		wifi.setWifiEnabled(false);
		// A pending off alarm must be cancelled by screen on.
		Alarm.SetAlarmOff(app, 60000);
		send(new Intent(Intent.ACTION_SCREEN_ON));

		assertEquals(Screen.Enabled, MainService.GetScreenState());
		assertNull(alarms.peekNextScheduledAlarm());
		assertTrue(wifi.isWifiEnabled());
		assertTrue(log().contains(" Screen enabled\n"));
		assertTrue(log().contains(" WiFi enabled\n"));
	}

	@Test
	public void pluggedInScreenOffSchedulesNoAlarm() {
		battery(BatteryManager.BATTERY_PLUGGED_AC);
		// Sends the operation broadcast straight, without a running service. Plugged in, the
		// screen-off state is logged but no alarm is queued.
		send(new Intent(MyBroadcast.Operation).putExtra(ScreenReceiver.EXTRA_SCREEN_STATE, true));

		assertTrue(log().endsWith(" Screen disabled\n"));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void operationWithoutScreenStateDoesNothing() {
		MainService.SetScreenState(Screen.Disabled);
		// Without the screen-state extra, the operation changes neither the log nor the state.
		send(new Intent(MyBroadcast.Operation));

		assertEquals("", log());
		assertEquals(Screen.Disabled, MainService.GetScreenState());
	}

	@Test
	public void unlockModeSendsScreenOnFromUnlockAndNotesWidgetLocker() {
		runningService();
		unlockMode();
		send(SCREEN_OFF);
		assertNotNull(alarms.peekNextScheduledAlarm());

		// In unlock mode, USER_PRESENT counts as screen on and cancels the queued alarm.
		send(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(log().contains(" Screen unlocked\n"));
		assertNull(alarms.peekNextScheduledAlarm());

		send(new Intent(WidgetLockerLockReceiver.LOCK_ACTION));
		assertTrue(prefs.IsWidgetLockerUsed());
	}

	@Test
	public void unlockModeSendsScreenOffOnceUntilNextUnlock() {
		runningService();
		unlockMode();
		// The second screen off, before any unlock, adds no second log entry.
		send(SCREEN_OFF);
		send(SCREEN_OFF);
		assertEquals(1, count("Screen disabled"));

		// An unlock from this lock-screen app also allows the next screen-off entry.
		send(new Intent("com.teslacoilsw.widgetlocker.intent.UNLOCKED"));
		send(SCREEN_OFF);
		assertEquals(2, count("Screen disabled"));
	}

	@Test
	public void callEndedInUnlockModeSendsScreenOn() {
		prefs.SaveSrvStatus(true);
		unlockMode();
		// The idle phone state is the end of a call; in unlock mode it is logged and sets the
		// last-data-on flag.
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));

		assertTrue(log().contains(" Call ended\n"));
		assertTrue(prefs.GetLastDataOn());
	}

	@Test
	public void bootStartsServiceWhenFlagIsOn() {
		// Boot with the flag off starts nothing.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		prefs.SaveSrvStatus(true);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStartedService()));
		assertTrue(log().endsWith(" Service started\n[:]"));
	}

	@Test
	public void upgradeOfThisPackageRestartsService() {
		prefs.SaveSrvStatus(true);
		// Sent to the upgrade receiver by name, with this app's own package as the data.
		send(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClassName(app, OnUpgradeReceiver.class.getName())
				.setData(android.net.Uri.parse("package:" + Helper.PackageName)));

		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void unlockAlarmResendsUnlockWhenPhoneIsUnlocked() {
		prefs.SaveSrvStatus(true);
		unlockMode();
		// Marked active before the broadcast, so the receiver sends the unlock again.
		OnUnLockAlarmReceiver.IsAlarmActive = true;
		send(new Intent().setClassName(app, OnUnLockAlarmReceiver.class.getName()));

		assertTrue(log().contains(" Screen unlocked\n"));
	}
}
