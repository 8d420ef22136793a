/*
 * Holds the single process-wide application Context; init must run before getAppContext, which
 * returns null until then.
 */
package com.calterix.android.locator.base;

import android.content.Context;

public class AppContextHolder {
	
	// Singleton
	
	private static AppContextHolder instance = null;

	public static AppContextHolder getInstance(){
		if (instance == null){
			instance = new AppContextHolder();
		}
		return instance;
	}
	
	private AppContextHolder(){
		
	}
	
	// Member
	
	private Context appContext = null;
	
	public void init(Context context){
		// Keeping the application context instead of the caller's context means the holder does
		// not retain an activity.
		appContext = context.getApplicationContext();
	}
	
	public Context getAppContext(){
		return appContext;
	}

}
