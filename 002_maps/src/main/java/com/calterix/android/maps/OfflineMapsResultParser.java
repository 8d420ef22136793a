package com.calterix.android.maps;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for offline maps result
 * 
 */
class OfflineMapsResultParser
{

  /**
   * Parse the xml data
   * 
   * @param xmlData
   *          Xml data from the webservice
   * @return the offline maps result from the webservice or null on error
   */
  protected OfflineMapsResult parse(String xmlData)
  {
    try
    {
      // Prepare the XML parser
      XmlPullParserFactory parserCreator = XmlPullParserFactory
          .newInstance();
      XmlPullParser parser = parserCreator.newPullParser();
      parser.setInput(new StringReader(xmlData));

      // Start pulling
      int parserEvent = parser.getEventType();
      String tagName = "";
      OfflineMapsResult result = null;

      while (parserEvent != XmlPullParser.END_DOCUMENT)
      {
        switch (parserEvent)
        {
          case XmlPullParser.START_TAG:
            tagName = parser.getName();
            if (tagName.equalsIgnoreCase("GetOfflineMapsResult"))
            {
              result = new OfflineMapsResult();
            }
            break;

          case XmlPullParser.TEXT:
            String text = parser.getText();
            if (tagName.equalsIgnoreCase("Revision"))
            {
              result.revision = Integer.parseInt(text);
            }
            else if (tagName.equalsIgnoreCase("string"))
            {
              result.tiles.add(text);
            }
            break;

          case XmlPullParser.END_TAG:
            // Text after a closing tag (e.g. an indented document's whitespace) belongs to no
            // field.
            tagName = "";
            break;
        }

        parserEvent = parser.next();
      }

      return result;
    }
    catch (Exception err)
    {
    }
    return null;
  }

}
