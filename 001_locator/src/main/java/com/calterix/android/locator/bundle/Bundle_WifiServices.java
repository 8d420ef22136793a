/*
 * Asks a web service for the location ID that matches a set of MAC addresses. getLocationID builds
 * XML parameters from the API key and the addresses, then sends them with the GetLocation method
 * through the inherited call. It hands the reply to parseGOinLocationResult, which returns the
 * first LocationID value or -1.
 */
package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.GOinError;
import com.calterix.android.locator.base.LocationServiceManager;
import com.calterix.android.locator.base.MacAddress;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Web service from MAC address to location*/
public class Bundle_WifiServices extends Bundle_BaseWebService
{
	private static final String NAMESPACE               = "http://wlan-host.example/";
	private static final String ServiceURL_TEST = "http://wlan-host.example/WifiServices.asmx";
	
	public Bundle_WifiServices()
	{
		super(ServiceURL_TEST, NAMESPACE);
		
	}

	
	/** Parse for int result; returns -1 on failure */
	protected int parseGOinLocationResult(String xmlData)
	{
		String currentTag = "";
		// The result stays -1 if no LocationID text appears, if parsing throws, or if the
		// LocationID text is not numeric.
		int result = -1;
		
		try 
		{
			// Create  pull parser
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
		
			// Set input stream
			parser.setInput(new StringReader(xmlData));

			
			// loop over all xml tags
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) 
			{
				switch (parserEvent) 
				{ 
				case XmlPullParser.START_TAG: 
					currentTag = parser.getName(); 
					break;
				case XmlPullParser.END_TAG:
					// Clearing the tag here keeps whitespace text between elements from being read
					// as the value of the element just closed.
					currentTag = "";
					break;
				case XmlPullParser.TEXT: 
					
					// read children tag text
					String text = parser.getText();
					
					if (currentTag.equalsIgnoreCase("LocationID"))
					{
						result = Integer.parseInt(text);
						return result;
					}
					
					// A State of Failed, compared ignoring case, ends parsing with -1 even if a
					// LocationID would come later.
					if (currentTag.equalsIgnoreCase("State"))
					{
						if (text.equalsIgnoreCase("Failed")) 
							return -1;
					}
					
					break;
				}
				
				// read next event
				parserEvent = parser.next();
			}
		}
		catch (Exception err)
		{
			// Could not parse result from web service
		}

		return result;
	}
	
	
	public int getLocationID(MacAddress[] macAddresses, GOinError error)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<apikey>");
		String apiKey = LocationServiceManager.getInstance().getApiKey();
		sb.append(apiKey);
		sb.append("</apikey> ");

		sb.append("<macAdresses> ");
		// Each address becomes a string element through its toString. An empty array sends an
		// empty macAdresses element.
		for (int i=0;i<macAddresses.length;i++)
		{
			sb.append("<string>");
			sb.append(macAddresses[i].toString());
			sb.append("</string>");
		}
		
		sb.append("</macAdresses> ");
		
		String params = sb.toString();
		
		
		// call base
		String xmlData = super.call("GetLocation", params, error);
		return  parseGOinLocationResult(xmlData);

	}
}
