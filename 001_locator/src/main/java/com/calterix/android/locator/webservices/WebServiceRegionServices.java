/*
 * Asks the region web service for the scan interval that belongs to an API key, and stores the
 * answer both here and in the shared GlobalDataLocator. getScanInterval builds the apiKey
 * parameter and passes it, with a new main-looper Handler, to the inherited callAsync. The handler
 * later pulls the GetScanIntervalResult element out of the reply text. Until a reply is handled
 * the interval reads 0; afterwards -1 marks a reply without a readable integer.
 */
package com.calterix.android.locator.webservices;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterix.android.locator.base.GlobalDataLocator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceRegionServices extends LocatorBaseWebService
{
	static private final String ServiceURL="https://region-service.example/RegionServices.asmx";
	static private final String NAMESPACE ="http://region-service.example";
	
	/**
	 * Replaced on every getScanInterval call.
	 */
	private Handler handler;
	
	
	/**
	 * 0 until a successful reply is handled; -1 after a reply whose value was missing or not an
	 * integer.
	 */
	private int scanIntervalInMsec=0;
	
	
	public WebServiceRegionServices()
	{
		super(ServiceURL,NAMESPACE);
	}
	
	
	public int getScanIntervalInMsec()
	{
		return scanIntervalInMsec;
	}
	
	public void getScanInterval(String apiKey)
	{
    	// The reply is handled on the main thread, so getScanInterval may run on any thread.
    	handler= new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
            	if(msg.what==0) // only successfull results
            	{
	            	// A non-String payload skips parsing, so the previous value is still pushed to
	            	// GlobalDataLocator below.
	            	if(msg.obj instanceof String)
	    			{
	    				String res=(String)msg.obj;
	    				
	    				// The greedy .* does not cross line breaks, so the match runs from the
	    				// opening tag to the last closing tag on that line; e.g.
	    				// <GetScanIntervalResult>500</GetScanIntervalResult> yields 500 once both
	    				// tags are stripped.
	    				Pattern p=Pattern.compile("<GetScanIntervalResult>.*</GetScanIntervalResult>");
	    				Matcher m=p.matcher(res);
	    				if(m.find()==true)
	    				{
	    					String val1=m.group();
	    					String val2=val1.replace("<GetScanIntervalResult>", "");
	    					String val=val2.replace("</GetScanIntervalResult>", "");
	    					
	    					try
	    					{
	    						// parseInt rejects surrounding whitespace or an empty value, which
	    						// falls through to -1.
	    						scanIntervalInMsec=Integer.parseInt(val);
	    					}
	    					catch(Exception err)
	    					{
	    						scanIntervalInMsec=-1;
	    					}
	    					
	    				}
	    				else
	    				{
	    					scanIntervalInMsec=-1;
	    				}
	    				
	    			}
	            	
	            	GlobalDataLocator.getInstance().setScanIntervalInMsec(scanIntervalInMsec);
            	}
                
            }
        };
        
        // start call... asynchronous
        StringBuilder sb=new StringBuilder();
        sb.append("<apiKey>");
        sb.append(apiKey);
        sb.append("</apiKey> ");
        String params=sb.toString();
        // The reply is applied in the handler, not here, so the interval is not updated by the
        // time this call returns.
        super.callAsync("GetScanInterval", params, handler);
	}

}
