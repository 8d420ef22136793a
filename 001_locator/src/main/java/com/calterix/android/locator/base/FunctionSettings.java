/*
 * Key-value settings store in which every value carries a type tag. The typed getters and setters
 * act only when the key exists and the requested type matches the entry's tag.
 * doApplyAndReturnChanged parses text into the existing entry's type and reports whether the
 * stored value changed. No method here adds keys, so every lookup fails until params is filled.
 */
package com.calterix.android.locator.base;

import java.util.Set;
import java.util.TreeMap;

public class FunctionSettings {

	/**
	 * Getters return false or 0 and setters return false when the tag differs, so the typed
	 * setters never change an entry's type.
	 */
	public class SetEntry{
		public int type;
		public Object value;
		public String key;
		public final static int UNDEF = 0;
		public final static int BOOL = 1;
		public final static int INT = 2;
		public final static int FLOAT = 3;
		
		/**
		 * The value's class must match the type (Boolean, Integer or Float), because the typed
		 * getters cast without checking.
		 */
		public SetEntry(int type, Object value){
			this.type = type;
			this.value = value;
		}

		public SetEntry(boolean value){
			this.type = BOOL;
			this.value = new Boolean(value);
		}
		
		public SetEntry(int value){
			this.type = INT;
			this.value = new Integer(value);
		}
		
		public SetEntry(float value){
			this.type = FLOAT;
			this.value = new Float(value);
		}
		
		public boolean getBoolean(){
			if (type == BOOL){ return (Boolean)value; }
			return false;
		}
		
		public int getInt(){
			if (type == INT){ return (Integer)value; }
			return 0;
		}
		
		public float getFloat(){
			if (type == FLOAT){ return (Float)value; }
			return 0;
		}
		
		public boolean setBoolean(boolean value){
			if (type == BOOL){ this.value = new Boolean(value); return true; }
			return false;
		}
		
		public boolean setInt(int value){
			if (type == INT){ this.value = new Integer(value); return true; }
			return false;
		}
		
		public boolean setFloat(float value){
			if (type == FLOAT){ this.value = new Float(value); return true; }
			return false;
		}

	}
	
	
	protected TreeMap<String, SetEntry> params = new TreeMap<String, SetEntry>();
	public String[] dumpSettings(){
		// Keys come from a TreeMap, so the lines are in ascending key order, each formatted as
		// "key  value" with two spaces; an empty map gives an empty array.
		String[] d = new String[params.size()];
		Set<String> keySet = params.keySet();
		int i = 0;
		for (String key : keySet) {
			SetEntry entry = params.get(key);
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(key+"  ");
			strBuilder.append(entry.value);
			d[i] = strBuilder.toString();
			i++;
		}
		return d;
	}
	
	public boolean getBoolean(String key){
		if (params.containsKey(key))
		{
			return params.get(key).getBoolean();			
		}
		return false;
	}
	
	public int getInt(String key){
		if (params.containsKey(key))
		{
			return params.get(key).getInt();			
		}
		return 0;
	}
	
	public float getFloat(String key){
		if (params.containsKey(key))
		{
			return params.get(key).getFloat();			
		}
		return 0;
	}
	
	public boolean setBoolean(String key, boolean value){
		if (!params.containsKey(key)) return false;
		SetEntry e = params.get(key);
		// The put stores the same entry that was just updated in place, so the map is unchanged
		// apart from that value.
		if (e.setBoolean(value)) {params.put(key, e); return true;}
		return false;
	}
	
	public boolean setInt(String key, int value){
		if (!params.containsKey(key)) return false;
		SetEntry e = params.get(key);
		if (e.setInt(value)) {params.put(key, e); return true;}
		return false;
	}
	
	public boolean setFloat(String key, float value){
		if (!params.containsKey(key)) return false;
		SetEntry e = params.get(key);
		if (e.setFloat(value)) {params.put(key, e); return true;}
		return false;
	}
	
	/**
	 * Returns true only when the key exists, the text parses as the entry's type, and the parsed
	 * value differs from the current one.
	 */
	public boolean doApplyAndReturnChanged(String key, String value){
		if (!params.containsKey(key)) return false;
		SetEntry entry = params.get(key);
		try {
		switch (entry.type){
				case SetEntry.BOOL:
					// parseBoolean never throws: any text other than "true" (ignoring case)
					// becomes false, so "yes" stores false.
					boolean b = Boolean.parseBoolean(value);				
					if (b==entry.getBoolean()) return false;
					// Autoboxing stores a Boolean here, which keeps the class that getBoolean
					// casts to.
					entry.value = b;
					params.put(key, entry);
					return true;
				case SetEntry.INT:
					// Input such as "4.5" throws NumberFormatException, which the catch below
					// reports as unchanged.
					int i = Integer.parseInt(value);				
					if (i==entry.getInt()) return false;
					entry.value = i;
					params.put(key, entry);
					return true;				
				case SetEntry.FLOAT:
					// Commas become dots, so decimal-comma input such as "0,75" parses as 0.75.
					value = value.replace(',', '.');
					float f = Float.parseFloat(value);				
					if (f==entry.getFloat()) return false;
					entry.value = f;
					params.put(key, entry);
					break;
				default:
					return false;
			}		
		}catch(Exception ee){
			return false;
		}
		return true;
	}

}
