package com.calterix.android.maps;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * webservice which contains the commands to query for the tiles (map-pieces / images)
 */
class TilesWebService extends BaseWebService {

	private static final String NAMESPACE = "http://tilesservices.webservice.calterix.com/";
	private static final String ServiceURL = "/TilesService.asmx";

	public TilesWebService() {
		super(MapsConfig.getServerURL() + ServiceURL, NAMESPACE);
	}

	/**
	 * escapes a value so it can be placed as text inside the request-xml
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		// Ampersands must be replaced first; otherwise the "&" inside the "&lt;" and "&gt;" added
		// later would be escaped again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Adds one TileInfo per closing tile element, in document order, with tag names matched
	 * case-insensitively. Any parse or number error returns null instead of a partial list.
	 */
	protected ArrayList<TileInfo> parseTiles(String xmlData) {
		ArrayList<TileInfo> result = new ArrayList<TileInfo>();
		TileInfo tilesInfo = null;

		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(new StringReader(xmlData));

			String curTag = "";
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					curTag = parser.getName();

					if (curTag.equalsIgnoreCase("tile")) {
						tilesInfo = new TileInfo();
					}
					break;
				case XmlPullParser.END_TAG:
					curTag = parser.getName();
					if (curTag.equalsIgnoreCase("tile")) {
						result.add(tilesInfo);
					}
					// Text after a closing tag (e.g. an indented document's whitespace) belongs
					// to no field.
					curTag = "";
					break;
				case XmlPullParser.TEXT:
					String val = parser.getText();
					// Text goes to the field named by the last start tag, until that element ends.
					if (curTag.equalsIgnoreCase("locationid"))
						tilesInfo.setLocationID(Integer.parseInt(val));
					else if (curTag.equalsIgnoreCase("tilename"))
						tilesInfo.setTilename(val);
					else if (curTag.equalsIgnoreCase("revision"))
						tilesInfo.setRevision(Integer.parseInt(val));
					else if (curTag.equalsIgnoreCase("DownloadURL"))
						tilesInfo.setUrl(val);
					break;
				}

				parserEvent = parser.next();
			}

		} catch (Exception err) {
			return null;
		}

		return result;
	}

	/**
	 * Returns 0 when no GetRevisionResult text is found. On a parse or number error, it keeps any
	 * value read before the failure.
	 */
	protected int parseRevison(String xmlData) {
		int result = 0;

		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(new StringReader(xmlData));

			String curTag = "";
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					curTag = parser.getName();
					break;
				case XmlPullParser.TEXT:
					String val = parser.getText();
					if (curTag.equalsIgnoreCase("GetRevisionResult"))
						result = Integer.parseInt(val);
					break;
				}

				parserEvent = parser.next();
			}

		} catch (Exception err) {
		}
		return result;
	}

	/**
	 * returns the current revision of the server-side tile-images
	 * 
	 * @return revison number
	 */
	public int getRevision(String apiKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("<apiKey>");
		sb.append(escapeXml(apiKey));
		sb.append("</apiKey>");
		String params = sb.toString();
		// The parameters go out as a raw XML fragment, which is why the string values above are
		// escaped.
		String xmlData = super.call("GetRevision", params);
		return parseRevison(xmlData);
	}

	public ArrayList<TileInfo> getTilesByBoundingBox(Context context,
			String apiKey, String tileName, int levelOfDetails, int tileX1, int tileY1, int tileX2,
			int tileY2, int revision) {
		StringBuilder sb = new StringBuilder();
		sb.append("<apiKey>");
		sb.append(escapeXml(apiKey));
		sb.append("</apiKey>");
		sb.append("<levelOfDetails>");
		// Integers append as plain decimal text, so they need no escaping.
		sb.append(levelOfDetails);
		sb.append("</levelOfDetails>");
		sb.append("<tileX1>");
		sb.append(tileX1);
		sb.append("</tileX1>");
		sb.append("<tileY1>");
		sb.append(tileY1);
		sb.append("</tileY1>");
		sb.append("<tileX2>");
		sb.append(tileX2);
		sb.append("</tileX2>");
		sb.append("<tileY2>");
		sb.append(tileY2);
		sb.append("</tileY2>");
		sb.append("<tileName>");
		sb.append(escapeXml(tileName));
		sb.append("</tileName>");
		String params = sb.toString();
		String xmlData = super.call(context, "GetTilesByBoundingBox", params,
				revision);
		// Returns null if parsing failed and an empty list if the response held no tile elements.
		return parseTiles(xmlData);
	}

}
