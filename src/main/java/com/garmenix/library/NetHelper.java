/*
 * Switches WiFi and mobile data on or off and reports their current state. The two-argument
 * toggles obey the saved WiFi and mobile data settings, while the three-argument forms can bypass
 * them. A change is made only when the current state differs, and each change is first appended to
 * the call log. Mobile data is read and set through reflection on hidden ConnectivityManager
 * methods.
 */
package com.garmenix.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.garmenix.batterysaver.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class  NetHelper{

	private static void WriteToLog(String aMsg){
	}

	
	public static void ToggleWiFi(Context context, boolean turnOn){
		ToggleWiFi(context, turnOn, false);
	}
	
	public static void ToggleWiFi(Context context, boolean turnOn, boolean bypassPrefs) {
		// With bypassPrefs false, a saved WiFi setting of false makes this return without touching
		// the radio.
		if(bypassPrefs == false)
			if(!Pref.GetAppPreferences(context).GetWiFiStatus())
				return;
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	
    	// Acts only on a real change, so enabling WiFi that is already on writes no log line.
    	if (turnOn && !wifiManager.isWifiEnabled()) {
    	    WriteToLog("WiFi set enabled");
    		Pref.GetAppPreferences(context).AppendCallLog(R.string.WiFiEnabled);
    	    wifiManager.setWifiEnabled(true);
    	    
    	}else if(!turnOn && wifiManager.isWifiEnabled()){
    	    WriteToLog("Wifi set disabled");
    		Pref.GetAppPreferences(context).AppendCallLog(R.string.WiFiDisabled);
    	    wifiManager.setWifiEnabled(false);
    	} 
    }
		
	
	public static void ToggleMobileData(Context context, boolean turnOn){
		ToggleMobileData(context, turnOn, false);
	}
		
	public static void ToggleMobileData(Context context, boolean turnOn, boolean bypassPrefs) { 
		if(bypassPrefs == false)
			if(!Pref.GetAppPreferences(context).GetMDataStatus())
				return;
		// IsMobileDataEnabled returns false whenever its reflection fails; in that case a turn-off
		// request does nothing and a turn-on request still tries to enable data.
		boolean disabled = !IsMobileDataEnabled(context);
    	if(turnOn && disabled){
    		Pref.GetAppPreferences(context).AppendCallLog(R.string.MobDataEnabled);
    		setMobileDataEnabled(context, true);}
    	else if(!turnOn && !disabled){
    		Pref.GetAppPreferences(context).AppendCallLog(R.string.MobDataDisabled);
    		setMobileDataEnabled(context, false);}
    }
	
	
	 
	private static void setMobileDataEnabled(Context context, boolean enabled) { 
		try{
		    ConnectivityManager conman = 
		    		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);	
		    
		    // Reads the private field mService from the concrete manager class and calls
		    // setMobileDataEnabled(boolean) on that object. Any exception along the way is caught
		    // and discarded, and the lines after the try run either way.
		    Class<?> conmanClass = Class.forName(conman.getClass().getName()); 
		    final Field iConnectivityManagerField = 
		    		conmanClass.getDeclaredField("mService");
		    iConnectivityManagerField.setAccessible(true); 
		    final Object iConnectivityManager = 
		    		iConnectivityManagerField.get(conman); 
		    final Class<?> iConnectivityManagerClass = Class 
		    		.forName(iConnectivityManager.getClass().getName());
		    
		    final Method setMobileDataEnabledMethod = iConnectivityManagerClass
		    		.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		    setMobileDataEnabledMethod.setAccessible(true); 
		    setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {} 
		
		if(enabled){
			WriteToLog("MobileData set enabled");
		}else{
			WriteToLog("MobileData set disabled");
		}
		
		 }
	 
	 
	public static boolean IsWiFiEnabled(Context context) {
    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	return wifiManager.isWifiEnabled();
    }

	
	public static boolean IsMobileDataEnabled(Context context){
		boolean mobileDataEnabled = false; // Assume disabled
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    Class<?> cmClass = Class.forName(cm.getClass().getName());
		    // getDeclaredMethod finds only methods declared on the runtime class itself, and
		    // setAccessible lets a non-public one be called.
		    final Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
		    method.setAccessible(true); // Make the method callable
		    // get the setting for "mobile data"
		    mobileDataEnabled = (Boolean) method.invoke(cm);
		    return mobileDataEnabled;
		}catch (Exception e){
		    // Some problem accessible private API
			return mobileDataEnabled;	
		}
	}
	

}
