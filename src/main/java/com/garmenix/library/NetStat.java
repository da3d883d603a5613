/*
 * Measures network throughput from the device-wide TrafficStats byte counters. Init records a
 * baseline of totals and time. Each GetKBytesPerSecByInterval call turns the growth since the
 * baseline into rates, then moves the static baseline to now, so successive calls cover
 * consecutive intervals.
 */
package com.garmenix.library;

import android.net.TrafficStats;

import java.util.Calendar;

public class NetStat {

	public static boolean IsSupported(){
		
		long mStartRX = TrafficStats.getTotalRxBytes();
		long mStartTX = TrafficStats.getTotalTxBytes();
		
		// TrafficStats returns UNSUPPORTED when the device has no such counter.
		if(mStartRX == TrafficStats.UNSUPPORTED || mStartTX == TrafficStats.UNSUPPORTED)
			return false;
		else
			return true;
		
	}
	
	public static void Init(){
	
		setLastStartRX(TrafficStats.getTotalRxBytes());
		setLastStartTX(TrafficStats.getTotalTxBytes());
		setLastSaved(Calendar.getInstance().getTimeInMillis());
		
	}
	
	/**
	 * Zero until Init or a measurement sets it, so a call before Init measures from zero counters
	 * and time zero.
	 */
	private static long lastStartRX=0;
	private static void setLastStartRX(long value){lastStartRX = value;}

	private static long lastStartTX=0;
	private static void setLastStartTX(long value){lastStartTX = value;}

	private static long lastSaved=0;
	private static long getLastSaved(){return lastSaved;}
	private static void setLastSaved(long value){lastSaved = value;}
	
	public static NetStatResult GetKBytesPerSecByInterval(){
		long curRx = TrafficStats.getTotalRxBytes();
		long curTx = TrafficStats.getTotalTxBytes();
		long curTime = Calendar.getInstance().getTimeInMillis();
		
		// Seconds with their fraction, so calls less than 1 s apart still give a rate. Example:
		// 5500 ms gives 5.5.
		float interval = (curTime - NetStat.getLastSaved()) / 1000.0f;
		
		long rxBytes = curRx - lastStartRX;
		long txBytes = curTx - lastStartTX;
		
		// Whole bytes per second are kept before the conversion to KB. Example: 10000 bytes over
		// 3 s gives 3333, which is about 3.25 KB/s.
		long rxPerSec = (long)(rxBytes/interval);
		// When both readings fall in the same millisecond the interval is 0: a zero byte count
		// then gives NaN, which casts to 0, and a nonzero count gives Infinity, which casts to
		// Long.MAX_VALUE.
		long txPerSec = (long)(txBytes/interval);
		
		float rxkbSec = rxPerSec/1024.0f ;
		float txkbSec = txPerSec/1024.0f ;
		
		setLastStartRX(curRx);
		setLastStartTX(curTx);
		setLastSaved(curTime);
		
		NetStatResult res = new NetStatResult();
		res.ReceivekbSec = rxkbSec;
		res.SendedkbSec = txkbSec;
		// Keeps the larger direction; on a tie the send rate is used, which is the same number.
		if(rxkbSec > txkbSec)
			res.SendedOrReceivedkbSec = rxkbSec;
		else
			res.SendedOrReceivedkbSec = txkbSec;
		
		return res;
					
	}
	
	
}
