package com.calterix.android.maps;

/**
 * A panel with a headline and a text shown above a position on one level. A tap on it hands the
 * tag to the OnAnnotationClickListener.
 */
public class MapAnnotation extends GeoPoint
{
	private final String headline;
	private final String text;
	private final Object tag;

	public MapAnnotation(double latitude, double longitude, int level, String headline, String text, Object tag)
	{
		super(latitude, longitude, level);
		this.headline = headline;
		this.text = text;
		this.tag = tag;
	}

	public String getHeadline()
	{
		return headline;
	}

	public String getText()
	{
		return text;
	}

	public Object getTag()
	{
		return tag;
	}
}
