/*
 * Base map item carrying a UUID, a location ID and string properties. Property keys are
 * upper-cased on every store and lookup, so they match regardless of case. deserialize clears the
 * properties, checks the type hash, then reads the UUID and the key-value pairs.
 */
package com.calterix.android.maps;

import java.util.TreeMap;
import java.util.UUID;

import com.calterix.android.locator.base.Deserializer;

class GeoItem {
    private static final int SER_ID = HashTools.GetHash("GeoItem");
    /**
     * TreeMap keeps the keys in sorted order.
     */
    protected final TreeMap<String, String> properties = new TreeMap<String, String>();
    
    public GeoItem() {
    }

    public boolean hasProperty(String key){
        key = key.toUpperCase();
        return properties.containsKey(key);
    }
    
    private UUID uid;
    protected int locationID;

    public int getLocationID() {
		return locationID;
	}

	public void setLocationID(int locationID) {
		this.locationID = locationID;
	}

    public String getProperty(String key){
        // A missing key gives the empty string.
        return getProperty(key, "");
    }

    public String getProperty(String key, String defaultValue){
        key = key.toUpperCase();
        if(properties.containsKey(key))
            return properties.get(key);
        return defaultValue;
    }

    public void addProperty(String key, String val){
        key = key.toUpperCase();
        properties.put(key, val);
    }

    
    
    
    public UUID getUid() {
        return (this.uid);
    }

    public boolean deserialize(Deserializer des) {
    	// Cleared before reading, so a failed read leaves an empty or partial map rather than the
    	// old entries.
    	properties.clear();
        try {
            if (!des.readAndTestObjectHashID(SER_ID))
                return false;
            des.readAndTestVersion((short)1);

            // uid has no setter, so it stays null until a successful read.
            this.uid = des.readUUID();
            
            int count = des.readCount();
            for (int i = 0; i < count; i++){
                String key = des.readUnicodeString();
                String value = des.readUnicodeString();
                // A later duplicate key, including one that differs only by case, replaces the
                // earlier value.
                properties.put(key.toUpperCase(), value);
            }
            return true;
        } catch (Exception err){
            return false;
        }
    }


}
