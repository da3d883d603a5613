/*
 * IsExpire returns false on every call, and the constructor ignores its context.
 */
package com.garmenix.library;

import android.content.Context;

public class ExpireChecker{
	private int ExpireYear  = 2013;
	private int ExpireMonth  = 3;
	private int ExpireDay  = 15;
	
	
	public ExpireChecker(Context context){
		
	}
	
	public boolean IsExpire(){
		return false;
		
	}
	
	
}
