/*
 * Holds the action string that ScreenReceiver, PhoneStateBroadcastReceiver and UnLockReceiver set
 * on the broadcasts they send.
 */
package com.garmenix.library;

public class MyBroadcast {

	final public static String Operation = "com.garmenix.batterysaver.operation.broadcast";  

	
}
