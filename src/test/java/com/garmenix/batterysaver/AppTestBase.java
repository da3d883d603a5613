/*
 * Gives each test a fresh app: it clears the static fields that carry over between tests, then
 * takes the application, its preferences, the alarm shadow and the Wi-Fi manager. Its helpers send
 * broadcasts and then run the main looper, set the device's battery and expiry state, and read
 * back the log, views and next alarm. Subclasses run their steps after resetApp.
 */
package com.garmenix.batterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.ExpireChecker;
import com.garmenix.library.Pref;
import com.garmenix.library.Screen;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Resets the app's static state, which outlives a test, and gives the host's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected AppPreferences prefs;
	protected ShadowAlarmManager alarms;
	protected WifiManager wifi;

	@Before
	public void resetApp() throws Exception {
		setStatic(Pref.class, "appPref", null);
		setStatic(Alarm.class, "IterationIndex", 0);
		Pref.expireChecker = null;
		// Tests start with the screen on; screen-off cases switch it off through broadcasts.
		MainService.SetScreenState(Screen.Enabled);
		OnUnLockAlarmReceiver.IsAlarmActive = false;
		app = RuntimeEnvironment.getApplication();
		prefs = Pref.GetAppPreferences(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Starts unplugged; with a plugged-in battery, screen off queues no alarm (see
		// ServiceTest).
		battery(0);
	}

	/**
	 * Reflection, because the fields are private; a renamed field throws NoSuchFieldException
	 * here, so every test fails in setup.
	 */
	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The test's own checker: the version has expired. */
	protected void expire() {
		// Replaces the expiry check for this test only; resetApp clears it for the next one.
		Pref.expireChecker = new ExpireChecker(app) {
			@Override
			public boolean IsExpire() {
				return true;
			}
		};
	}

	/** The device's sticky battery state: 0 is unplugged. */
	protected void battery(int plugged) {
		// Sticky, so the app can read the state later from a registration with a null receiver.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	protected void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	protected static void idle() {
		// Runs everything queued on the main looper, which is where broadcasts are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String log() {
		return prefs.GetCallLog();
	}

	protected static String className(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	protected static int image(Activity activity, int id) {
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Milliseconds from now until the next scheduled alarm. */
	protected long nextAlarmDelay() {
		// triggerAtTime is wall-clock milliseconds; this throws when nothing is queued.
		return alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
	}
}
