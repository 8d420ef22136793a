package com.calterix.android.locator.interfaces;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.base.Serializer;

/**
 * An object that writes itself with a Serializer and reads itself back with a Deserializer.
 * Both return false on failure.
 */
public interface ISerialize {
	short getSerializeVersion();
	boolean serialize(Serializer ser);
	boolean deserialize(Deserializer des);
}
