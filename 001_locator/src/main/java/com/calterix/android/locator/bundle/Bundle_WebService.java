package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.GOinError;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Bundler Web service base functionality*/
class Bundle_WebService extends Bundle_BaseWebService
{
	private static final String NAMESPACE = "http://update-host.example/";
	private static final String ServiceURL_TEST = "https://update-host.example/Services.asmx";
	
	private static final String BUNDLE_CHECK_UID = "YOUR_BUNDLE_CHECK_UID";
	
	public Bundle_WebService()
	{
		super(ServiceURL_TEST, NAMESPACE);
	}
	
	public void switchToTestServer()
	{
		super.renameServiceUrl(ServiceURL_TEST);
	}

	public void notifyReady() 
	{
	}
	
	/** Loads Location infos (ID and name) from Bundler webservice */
	public Bundle_LocationInfos getLocationInfos()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<hash>");
		sb.append(BUNDLE_CHECK_UID);
		sb.append("</hash>");
		sb.append("<deviceUID>");
		sb.append("Test");
		sb.append("</deviceUID>");

		String params = sb.toString();
		
		// call web service
		String xmlData = super.call("GetLocationInfos", params, null );
		
		// parse xml data
		return parseLocationInfos(xmlData);
	}

	
	protected Bundle_LocationInfos parseLocationInfos(String xmlData)
	{
		Bundle_LocationInfos locationInfos = new Bundle_LocationInfos();
		Bundle_LocationInfo locationInfo = null;
		
		try 
		{
			
			// Create  pull parser
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
		
			// Set input stream
			parser.setInput(new StringReader(xmlData));
			
			String currentTag = "";
			
			// loop over all xml tags
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) 
			{
				switch (parserEvent) 
				{ 
				case XmlPullParser.START_TAG: 
					currentTag = parser.getName(); 
					
					// start of new location info
					if (currentTag.equalsIgnoreCase("LocationInfo"))
					{
						locationInfo = new Bundle_LocationInfo();
					}
					break; 
				case XmlPullParser.END_TAG: 
					
					currentTag = parser.getName();
					
					// location info finished
					if (currentTag.equalsIgnoreCase("LocationInfo"))
					{
						if (locationInfo!=null)
						{
							locationInfos.add(locationInfo);
							locationInfo = null;
						}
					}
					
					// text after an end tag (whitespace) belongs to no element
					currentTag = "";
					break;
				case XmlPullParser.TEXT: 
					
					// read children tag text
					String text = parser.getText();
					
					// Set Location ID
					if (currentTag.equalsIgnoreCase("LocationID"))
					{
						locationInfo.setLocationID(Integer.parseInt(text));
					}
					// Location Name
					else if (currentTag.equalsIgnoreCase("LocationName"))
					{
						locationInfo.setLocationName(text);
					}
					break;
				}
				
				// read next event
				parserEvent = parser.next();
			}
		}
		catch (Exception err)
		{
			// parsing error: keep the location infos read so far
		}
		
		return locationInfos;		
	}
	
	/** Get Bundle info with active locations and active bundles */
	public Bundle_Infos getBundleInfos(Bundle_Query[] bundleQueries, GOinError error)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<hash> ");
		sb.append(BUNDLE_CHECK_UID);
		sb.append("</hash> ");
		sb.append("<bundleQueries> ");
		
		for (int i=0;i<bundleQueries.length;i++)
			sb.append(bundleQueries[i].toXml());
		
		sb.append("</bundleQueries> ");

		String params = sb.toString();
		
		// call web service
		String xmlData = super.call("GetBundleInfos", params, error );
		
		// parse xml data
		return parseBundleInfo(xmlData);
	}
	
	
	// tags for xml parser
	private static final String TAG_GET_BUNDLE_INFO_RESULT = "GetBundleInfosResult";
	private static final String TAG_BUNDLE_INFO = "BundleInfo";
	private static final String TAG_BUNDLE_PROPERTY = "BundleProperty";
	private static final String TAG_PROPERTIES = "Properties";
	private static final String TAG_LOCATION_ID = "LocationID";
	private static final String TAG_DOWNLOAD_URL = "DownloadURL";
	private static final String TAG_BUNDLE_NAME = "BundleName";
	private static final String TAG_BUNDLE_VERSION = "BundleVersion";
	private static final String TAG_BUNDLE_REVISION = "BundleRevision";
	private static final String TAG_BUNDLE_SIZE = "BundleSize";
	private static final String TAG_BUNDLE_STATE = "BundleState";
	private static final String TAG_KEY = "Key";
	private static final String TAG_VALUE = "Value";
	

	/** Parse Bundler infos from xml */
	protected Bundle_Infos parseBundleInfo(String xmlData)
	{
		Bundle_Infos result = null;
		Bundle_Info currentBundle = null;
		Bundle_Property currentBundleProperty = null;
		
		try 
		{
			
			// Create  pull parser
			XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
		
			// Set input stream
			parser.setInput(new StringReader(xmlData));
			
			String currentTag = "";
			
			// loop over all xml tags
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) 
			{
				switch (parserEvent) 
				{ 
				case XmlPullParser.START_TAG: 
					currentTag = parser.getName(); 
					
					// init result on query
					if (currentTag.equals(TAG_GET_BUNDLE_INFO_RESULT))
					{
						result = new Bundle_Infos();
					}
					// start of new bundle
					else if (currentTag.equals(TAG_BUNDLE_INFO))
					{
						currentBundle = new Bundle_Info();
					}
					// start of new bundle property
					else if (currentTag.equals(TAG_BUNDLE_PROPERTY))
					{
						currentBundleProperty = new Bundle_Property();
					}
					else if (currentTag.equals(TAG_PROPERTIES)) 
					{
						if (currentBundle!=null)
							currentBundle.clearProperties();// Clear properties
					}
					
					// all other parameters are handled on text node
					break; 
				case XmlPullParser.END_TAG: 
					
					currentTag = parser.getName();
					
					// bundle finished
					if (currentTag.equals(TAG_BUNDLE_INFO))
					{
						if (result!=null)
							result.add(currentBundle);
					}
					else if (currentTag.equals(TAG_PROPERTIES))
					{
						// properties already added to the bundle
					}
					// bundle property finished, add it to the current bundle
					else if (currentTag.equals(TAG_BUNDLE_PROPERTY))
					{
						if (currentBundleProperty!=null && currentBundle!=null)
						{
							currentBundle.addProperty(currentBundleProperty);
							currentBundleProperty=null;
						}
					}
					// text after an end tag (whitespace) belongs to no element
					currentTag = "";
					break;
				case XmlPullParser.TEXT: 
					
					// read children tag text
					String text = parser.getText();
					
					// Location ID
					if (currentTag.equals(TAG_LOCATION_ID))
					{
						Integer iVal = Integer.parseInt(text);
						currentBundle.setLocationID(iVal);
					}
					// check if it is the bundle name
					else if (currentTag.equals(TAG_BUNDLE_NAME))
					{
						currentBundle.setBundleName(text);						
					}
					else if (currentTag.equals(TAG_BUNDLE_STATE))
					{
						currentBundle.setBundleState(text);						
					}
					else if (currentTag.equals(TAG_BUNDLE_VERSION))
					{
						Integer iVal = Integer.parseInt(text);
						currentBundle.setBundleVersion(iVal);
					}
					
					else if (currentTag.equals(TAG_BUNDLE_REVISION))
					{
						Integer iVal = Integer.parseInt(text);
						currentBundle.setBundleRevision(iVal);
					}
					
					else if (currentTag.equals(TAG_DOWNLOAD_URL))
					{
						currentBundle.setDownloadURL(text);
					}
					else if (currentTag.equals(TAG_BUNDLE_SIZE))
					{
						Integer iVal = Integer.parseInt(text);
						currentBundle.setBundleSize(iVal);
					}
					else if (currentTag.equals(TAG_KEY))
					{
						currentBundleProperty.setKey(text);
						
					}
					else if (currentTag.equals(TAG_VALUE))
					{
						currentBundleProperty.setValue(text);					
					}
					break;
				}
				
				// read next event
				parserEvent = parser.next();
			}
		}
		catch (Exception err)
		{
			// some parsing error
			err.getMessage();
			return new Bundle_Infos();
		}

		return result;
	}
}
