/*
 * Carries an optional message and GOinError back from asynchronous work. A null state counts as
 * success, so isOK returns true and getState builds a fresh OK error. getMessage turns a null
 * message into an empty string.
 */
package com.calterix.android.locator.base;

/*
 * Simple return class for ASync Commands 
 */
public class GOinAsyncResult {
	
	private GOinError state;
	
	public GOinError getState(){
		if (state == null) return GOinError.genOK();
		return state;
	}
	
	public void setState(GOinError error){
		state = error;
	}
	
	public boolean isOK(){
		if (state == null) return true;
		return state.isOk();
	}
	
	private String message;
	
	public String getMessage(){
		if (message == null) return "";
		return message;
	}
	
	public void setMessage(String value){
		message = value;
	}
		
	public GOinAsyncResult(String msg, GOinError err){
		message = msg;
		state = err;
	}
	
	public GOinAsyncResult(String msg){
		message = msg;
		state = null;
	}
	
	public GOinAsyncResult(GOinError err){
		state = err;
	}
	
	public GOinAsyncResult(){
		
	}

}
