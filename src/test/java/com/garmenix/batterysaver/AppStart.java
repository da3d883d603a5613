/*
 * Launches the main activity in Robolectric, runs the service it asked for, then prints each
 * labelled view of the main screen and the stored history. It serves as a way to look at the app
 * and checks nothing.
 */
package com.garmenix.batterysaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmenix.library.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host, and prints what the main screen shows and the history
 * log. Run by name (see README); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		BatterySaverMainActivity activity = Robolectric.buildActivity(BatterySaverMainActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric only records startService; the service runs here, with that intent, and only
		// if it targets MainService.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null && MainService.class.getName().equals(started.getComponent().getClassName()))
			Robolectric.buildService(MainService.class, started).create();

		System.out.println("== Main screen ==");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		System.out.println("== History ==");
		System.out.println(Pref.GetAppPreferences(app).GetCallLog());
	}

	/**
	 * Walks the view tree depth first. getResourceEntryName throws for a view without an id, so
	 * every ImageButton and TextView reached needs one.
	 */
	private static void print(View view) {
		if (view instanceof ImageButton) {
			// getCreatedFromResId gives the drawable's resource id, printed as its entry name.
			int id = shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": image "
					+ view.getResources().getResourceEntryName(id));
		} else if (view instanceof TextView) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
