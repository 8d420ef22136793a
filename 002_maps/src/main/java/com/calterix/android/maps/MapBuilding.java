package com.calterix.android.maps;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Buildings are always helper objects in MapView.
 * They are used to determine the possible levels of a specific place.
 */
public class MapBuilding
{
	
	protected UUID uid;
	protected int locationID;
	
	protected final ArrayList<MapLevel> levels = new ArrayList<MapLevel>();
	/**
	 * Keys are stored uppercase, so these methods treat keys case-insensitively.
	 */
	protected final TreeMap<String, String> properties;
	
	/**
	 * Creates a new MapBuilding from the given UID.
	 * @param uid The UID of the new MapBuilding
	 */
	protected MapBuilding(UUID uid) 
	{
		this.uid = uid;
		properties = new TreeMap<String, String>();
	}
	
	/**
	 * Get the locationID of this MapBuilding.
	 * @return the locationID or 0 if not set
	 */
	public int getLocationID()
	{
		return locationID;
	}
	
	/**
	 * Get a List of all available MapLevel of this MapBuilding
	 * @return List of MapLevels of this MapBuilding
	 */
	public ArrayList<MapLevel> getLevels() {
		// Returns the live list; MapBuildingsProvider fills it directly through this getter.
		return levels;
	}
	
	/**
	 * Check if a property with the given key exists.
	 * @param key The filter key of the property. Will be uppercase'ed automatically.
	 * @return true or false depending on if the property exists.
	 */
	public boolean hasProperty(String key)
	{
		// A null key throws NullPointerException here.
		key = key.toUpperCase();
		return properties.containsKey(key);
	}
	
	/**
	 * Returns the value of a property with the specific key.
	 * @param key The key of the property. Will be uppercase'ed automatically.
	 * @return The corresponding value of the property or an empty string if the property does not exist.
	 */
	public String getProperty(String key)
	{
		key = key.toUpperCase();
		if(properties.containsKey(key))
			return properties.get(key);
		
		// A missing key and an empty value both give "", so use hasProperty to tell them apart.
		return "";
	}
	
	/**
	 * Adds a new property to the MapBuilding. Overwrites a existing property that has the same key.
	 * @param key The filter key of the new property to add.
	 * @param val The value of the new property to add.
	 */
	public void addProperty(String key, String val)
	{
		key = key.toUpperCase();
		properties.put(key, val);
	}

}
