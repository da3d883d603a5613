/*
 * Plain holder for one NetStat reading: the receive rate, the send rate and the larger of the two,
 * in KB per second.
 */
package com.garmenix.library;

public class NetStatResult {
	public float ReceivekbSec;
	public float SendedkbSec;
	public float SendedOrReceivedkbSec;

}
