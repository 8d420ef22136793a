/*
 * Error descriptor holding a cause, a context text and an optional exception. isOk compares the
 * cause with "OK" ignoring case, so genOK and the no-arg constructor both yield success.
 * getMessage and getDetailMessage both return the context.
 */
package com.calterix.android.locator.base;

/*
 * Simple class for Exception helps  
 */
public class GOinError {	
	
	static final String CAUSE_OK = "OK";
	static final String CAUSE_NO_CONNECTION = "NoConnection";
	
	public static GOinError genOK(){
		return new GOinError("OK","");
	}
	
	public static GOinError genNoConnection(){
		return new GOinError(CAUSE_NO_CONNECTION, "");
	}
	
	public String context;
	public String cause;
	public Exception exception;
	
	public GOinError(){
		cause = "OK";
		context = "";
		exception = null;
	}
	
	public String getContext(){
		return context;
	}
	
	public void setContext(String value){
		if(value != null)context = value;
	}
	
	public String getCause(){
		return cause;
	}
	
	public void setCause(String value){
		if(value != null)cause = value;
	}
	
	public void setException(Exception e){
		exception = e;
	}
	
	public Exception getException(){
		return exception;
	}
	
	public GOinError(String pCause, String pContext){
		cause = pCause;
		context = pContext;		
	}
	
	public String getMessage(){
		return context;
	}
	
	public String getDetailMessage(){
		return context;
	}
	
	public boolean isOk(){
		// Needs a non-null cause: the two-argument constructor stores nulls as given, while
		// setCause ignores null.
		return cause.equalsIgnoreCase("OK");
	}
}
