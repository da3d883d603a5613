/*
 * Defines three public int constants, 0, 1 and 2, for use as state codes.
 */
package com.garmenix.library;

public class NetStatStatus {

	public final static int NotActive = 0;
	public final static int GoCheck = 1;
	public final static int CheckActive = 2;
	
	
}
