package com.calterix.android.maps;

/**
 * Told about a tap on the MapAnnotation, with the annotation's tag.
 */
public interface OnAnnotationClickListener
{
	void onAnnotationClick(Object tag);
}
