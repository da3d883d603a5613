/*
 * Drives the main screen, history and settings activities through clicks, menu items and key
 * events. Each test checks the effects on stored preferences, started or stopped services, the
 * log, Wi-Fi state and the drawables and texts on screen. The preferences outlive an activity
 * within a test, so a second activity built by main reads what the first one stored. The
 * expired-version case checks that the update dialog's buttons and the back key open the store or
 * finish the activity.
 */
package com.garmenix.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private BatterySaverMainActivity main() {
		// setup() runs the activity through create, start and resume, so views and menus are
		// ready.
		return Robolectric.buildActivity(BatterySaverMainActivity.class).setup().get();
	}

	private void click(BatterySaverMainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void firstRunStartsServiceAndShowsState() {
		BatterySaverMainActivity activity = main();

		// Only the first run, when no service flag is stored, starts the service and writes its
		// log entry.
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStartedService()));
		assertTrue(prefs.GetSrvStatus());
		// A log entry is an HH:MM:SS time, its text and a newline; "[:]" closes a group.
		assertTrue(log().matches("\\d\\d:\\d\\d:\\d\\d Service started\n\\[:\\]"));
		assertEquals(R.drawable.power_button_on, image(activity, R.id.btImgStartStop));
		assertEquals("Service started", text(activity, R.id.startStopTitle));
		assertEquals(R.drawable.checkbox_on, image(activity, R.id.wifiCheckbox));
		assertEquals("15 minutes", text(activity, R.id.intervalValue));

		// later runs show the stored state and start nothing
		shadowOf(app).clearStartedServices();
		assertEquals("Service started", text(main(), R.id.startStopTitle));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void powerButtonStopsAndStartsServiceByStoredFlag() {
		BatterySaverMainActivity activity = main();
		// Cleared so the start at 429 is the one caused by the button.
		shadowOf(app).clearStartedServices();

		click(activity, R.id.btImgStartStop);
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStoppedService()));
		assertFalse(prefs.GetSrvStatus());
		assertEquals("Service stopped", ShadowToast.getTextOfLatestToast());
		assertTrue(log().endsWith(" Service stopped\n[:]"));
		assertEquals(R.drawable.power_button_off, image(activity, R.id.btImgStartStop));

		click(activity, R.id.btImgStartStop);
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStartedService()));
		assertTrue(prefs.GetSrvStatus());
		assertEquals("Tap to stop the service", text(activity, R.id.startStopText));
	}

	@Test
	public void wifiControlFlipsStatusAndSwitchesWiFiNow() {
		BatterySaverMainActivity activity = main();

		// Turning the control off switches Wi-Fi off at once and logs it, without closing the
		// group.
		click(activity, R.id.wifiCheckbox);
		assertFalse(prefs.GetWiFiStatus());
		assertFalse(wifi.isWifiEnabled());
		assertTrue(log().endsWith(" WiFi disabled\n"));
		assertEquals(R.drawable.checkbox_off, image(activity, R.id.wifiCheckbox));
		assertEquals("Wi-Fi is left alone", text(activity, R.id.wifiText));

		click(activity, R.id.wifiCheckbox);
		assertTrue(wifi.isWifiEnabled());
		assertTrue(log().endsWith(" WiFi enabled\n"));
	}

	@Test
	public void mobileDataControlFlipsStatusAndReadsDataState() {
		// the device's part: mobile data on for the default data subscription
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Maps the default data subscription to this same manager, so the data state set below is
		// the one the app reads.
		shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
		shadowOf(phone).setDataEnabled(true);
		BatterySaverMainActivity activity = main();

		click(activity, R.id.mDataCheckbox);
		assertFalse(prefs.GetMDataStatus());
		assertTrue(log().endsWith(" Mobile data disabled\n"));
		assertEquals(R.drawable.checkbox_off, image(activity, R.id.mDataCheckbox));
		assertEquals("Mobile data is left alone", text(activity, R.id.mDataText));

		click(activity, R.id.mDataCheckbox);
		assertTrue(prefs.GetMDataStatus());
		assertEquals(R.drawable.checkbox_on, image(activity, R.id.mDataCheckbox));
	}

	@Test
	public void intervalCyclesPastSixBackToZero() {
		// 6 is the top level ("3 hours"); one click wraps it to 0.
		prefs.SaveEnableLevel(6);
		BatterySaverMainActivity activity = main();
		assertEquals("3 hours", text(activity, R.id.intervalValue));

		click(activity, R.id.intervalCheckbox);
		assertEquals(0, prefs.GetEnableLevel());
		assertEquals(R.drawable.level0, image(activity, R.id.intervalCheckbox));
		assertEquals("Never", text(activity, R.id.intervalValue));
		assertEquals("Networks stay off until the screen comes on", text(activity, R.id.intervalText));
	}

	@Test
	public void historyListsGroupsNewestFirstAndClears() {
		BatterySaverMainActivity activity = main();
		click(activity, R.id.imgBtHistory);
		assertEquals(LogActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));

		// Two groups; with the default reverse order the newest, "b", is listed first.
		prefs.SaveCallLog("a\n[:]b\n[:]");
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		ListView list = (ListView) log.findViewById(R.id.lvLog);
		assertEquals("b\n", list.getItemAtPosition(0));
		assertEquals("a\n", list.getItemAtPosition(1));

		// The clear menu item empties the stored log; the list then still holds one item.
		assertTrue(shadowOf(log).clickMenuItem(R.id.log_settings_item));
		assertEquals("", log());
		assertEquals(1, ((ListView) log.findViewById(R.id.lvLog)).getCount());
	}

	@Test
	public void historyKeepsLogOrderWhenReverseIsOff() {
		// commit writes at once, before the activity reads the setting.
		prefs.GetSharedPrefs().edit().putBoolean("UseReverseOrderInHistory", false).commit();
		prefs.SaveCallLog("a\n[:]b\n[:]");
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		assertEquals("a\n", ((ListView) log.findViewById(R.id.lvLog)).getItemAtPosition(0));
	}

	@Test
	public void settingsOpenFromMenuAndEditPreferences() {
		BatterySaverMainActivity activity = main();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		assertEquals(SettingsActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
		// The hardware menu key opens settings as well.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference delay = (ListPreference) settings.findPreference("AfterScreenOffDelay");
		// The default delay reads "30"; once set to "60", Alarm reads the delay back as 45000 ms.
		assertEquals("30", delay.getValue());
		delay.setValue("60");
		assertEquals(45000, Alarm.GetOffDelayAfterScreenOff(app));
		assertFalse(prefs.GetUseUnlockInsteadScreenOff());
		assertTrue(prefs.UseReverseOrderInHistory());

		// the service flag is on since the first run: a tray icon change restarts the service
		shadowOf(app).clearStartedServices();
		((CheckBoxPreference) settings.findPreference("ShowTrayIcon")).setChecked(false);
		// With the service flag on, changing the tray icon stops MainService and then starts it
		// again.
		assertFalse(prefs.GetShowTrayIcon());
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStoppedService()));
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void aboutOpensStorePage() {
		BatterySaverMainActivity activity = main();
		click(activity, R.id.imgBtAbout);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(BatterySaverMainActivity.URL_APP_IN_STORE_FULL, intent.getDataString());
	}

	@Test
	public void expiredVersionStopsServiceAndAsksToUpdate() {
		expire();
		BatterySaverMainActivity activity = main();
		assertEquals(MainService.class.getName(), className(shadowOf(app).getNextStoppedService()));
		// The expiry dialog is shown when the activity starts, after the service is stopped.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// The positive button opens the store page; idle runs the click's posted work.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BatterySaverMainActivity.URL_APP_IN_STORE_FULL, shadowOf(activity).getNextStartedActivity().getDataString());
		// The negative button finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		BatterySaverMainActivity again = main();
		// Back on the dialog of a second activity finishes that activity as well.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
	}
}
