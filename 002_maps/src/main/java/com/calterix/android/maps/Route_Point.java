/*
 * A route point in map-relative coordinates that carries its floor level and level-change kind,
 * plus a parser for XML lists of pos elements. parseTiles converts each element's latitude and
 * longitude through MapTileSystem and collects the points in document order. It passes the list to
 * shrink, which removes redundant points on the same level in place before the list is returned.
 */
package com.calterix.android.maps;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Route_Point extends RelPoint
{
	public int getLevel() 
	{
		return level;
	}

	public Route_PointLevelChangeKind getLevelChangeKind() 
	{
		return levelChangeKind;
	}

	/**
	 * Compared by the route drawers against the shown level to pick a floor's points.
	 */
	private final int level;
	private final Route_PointLevelChangeKind levelChangeKind;
	
	public Route_Point(double relX, double relY, int level, Route_PointLevelChangeKind levelChangeKind) 
	{
		super(relX, relY);
		
		this.levelChangeKind = levelChangeKind;
		this.level = level;
	}

	/**
	 * Removes, in place, points closer than 1E-8 to their successor on the same level and middle
	 * points lying on the straight line between their neighbours on the same level. Repeats until
	 * nothing changes and returns the same list.
	 */
	private static ArrayList<Route_Point> shrink(ArrayList<Route_Point> pts)
	{
		boolean changed = false;
		double minDist = 1E-8;
		
		do
		{
			changed = false;
			
			for(int ind = 0; ind < pts.size() - 1; ind++)
			{
				Route_Point p1 = pts.get(ind+0);
				Route_Point p2 = pts.get(ind+1);
				
				double dist = GeoMath.distance(p1, p2);
				// !(dist > minDist) also holds when the distance is NaN. The earlier point is
				// removed, and ind-- tests the same index again against its new successor.
				// Coinciding points on different levels are kept, so a floor change survives.
				if (p1.level == p2.level && !(dist > minDist))
				{
					changed = true;
					
					pts.remove(ind);
					ind--;
				}
			}

			for(int ind = 0; ind < pts.size() - 2; ind++)
			{
				Route_Point p1 = pts.get(ind + 0);
				Route_Point p2 = pts.get(ind + 1);
				Route_Point p3 = pts.get(ind + 2);
				
				double dist1 = GeoMath.distance(p1, p2);
				double dist2 = GeoMath.distance(p2, p3);
				double dist3 = GeoMath.distance(p1, p3);

				// By the triangle inequality, dist1 + dist2 equals dist3 only when p2 lies on
				// segment p1–p3. For (0,0),(1,0),(2,0), 1 + 1 is not above 2 + 1E-8, so (1,0) is
				// removed.
				if (p1.level == p2.level && p2.level == p3.level && !(dist1 + dist2 > dist3 + minDist))
				{
					changed = true;
					
					pts.remove(ind + 1);
					ind--;
				}
			}
		}
		while (changed);
		
		return pts;
	}
	
	public static ArrayList<Route_Point> parseTiles(String xmlData)
	{
		// Each '&' becomes a space first, so ampersands and entity references reach the parser as
		// plain text.
		xmlData = xmlData.replace('&', ' ');
		
		ArrayList<Route_Point> result = new ArrayList<Route_Point>();
		
		Route_Point wayPoint = null;
		
		try
		{
			XmlPullParserFactory parserCreator = 
					XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();

			parser.setInput(
					new StringReader(xmlData));

			int parserEvent = parser.getEventType();
			
			String currentTag = "";
			
			while (parserEvent != XmlPullParser.END_DOCUMENT) 
			{		 
				switch (parserEvent) 
				{
					// Names and the UP/DOWN values match case-insensitively. Missing attributes
					// leave latitude, longitude and level at 0 and the kind at None.
					case XmlPullParser.START_TAG:
						currentTag = parser.getName();
						if (currentTag.equalsIgnoreCase("pos"))
						{
							double latitude = 0;
							double longitude = 0;
							int level = 0;
							Route_PointLevelChangeKind levelChangeKind = Route_PointLevelChangeKind.None;
							
							for(int attrInd = 0; attrInd < parser.getAttributeCount(); attrInd++)
							{
								String attrName = parser.getAttributeName(attrInd);
								String attrValue = parser.getAttributeValue(attrInd);

								if (attrName.equalsIgnoreCase("lon"))
								{
									longitude = Double.parseDouble(attrValue);
								}
								else if (attrName.equalsIgnoreCase("lat"))
								{
									latitude = Double.parseDouble(attrValue);
								}
								else if (attrName.equalsIgnoreCase("level"))
								{
									level = Integer.parseInt(attrValue);
								}
								else if (attrName.equalsIgnoreCase("level-change-kind"))
								{
									if (attrValue.equalsIgnoreCase("UP"))
									{
										levelChangeKind = Route_PointLevelChangeKind.Up;
									}
									else if (attrValue.equalsIgnoreCase("DOWN"))
									{
										levelChangeKind = Route_PointLevelChangeKind.Down;
									}
								}
							}
							RelPoint relPos = MapTileSystem.latLongToRelPoint(
									latitude,
									longitude);
							
							wayPoint = new Route_Point(relPos.x, relPos.y, level, levelChangeKind);
						}
						break;
						
					case XmlPullParser.END_TAG:
						currentTag = parser.getName();
						if (currentTag.equalsIgnoreCase("pos"))
						{
							// The point built at the start tag is added at the closing tag,
							// keeping document order.
							result.add(wayPoint);
						}
						break;			 
				}
				parserEvent = parser.next();		 
			}
			return shrink(result);
		}		 
		catch (Exception err)
		{
		}

		// Any parse failure, such as malformed XML or an unparsable number, ends here, so the
		// caller gets null rather than a partial list.
		return null;
	}
}
