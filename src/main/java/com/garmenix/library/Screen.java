/*
 * Two public static int codes, 1 and 0; they are not final, so any code can reassign them.
 */
package com.garmenix.library;

public class Screen {

	public static int Enabled = 1;
	public static int Disabled = 0;
	
}
