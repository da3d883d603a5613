/*
 * Shows the stored call log as a list, one row per segment split on the literal marker [:],
 * optionally in reverse order, and offers a menu item that empties the log and redraws the list.
 * fillLog is the only path that reads the log and rebuilds the adapter, so it must run after
 * appPref is set in onCreate.
 */
package com.garmenix.batterysaver;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmenix.library.AppPreferences;
import com.garmenix.library.Pref;

import java.util.Arrays;
import java.util.Collections;

public class LogActivity extends Activity {

	private AppPreferences appPref;
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		appPref = Pref.GetAppPreferences(getApplicationContext());
		fillLog();
	}
	
	
	private void fillLog()
	{
		String log = appPref.GetCallLog();
		// The regex escapes the brackets so only the literal [:] splits; an empty log yields one
		// empty row.
		String[] arrItems = log.split("\\[:\\]");
		if (appPref.UseReverseOrderInHistory()) {
			// Arrays.asList is backed by the array, so reversing the list reorders arrItems in
			// place.
			Collections.reverse(Arrays.asList(arrItems));
		}
		ListView lvLog = (ListView)findViewById(R.id.lvLog);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, arrItems);
		lvLog.setAdapter(adapter);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_log, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        
	        case R.id.log_settings_item:
	            // clear the history
	            appPref.SaveCallLog("");
	            fillLog();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
