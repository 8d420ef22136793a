/*
 * Case-insensitive string hash, used for cache file names and serialized type IDs. Each char folds
 * in as 37 * hash + char, and int overflow wraps silently.
 */
package com.calterix.android.maps;

import java.util.Locale;

class HashTools
{
	private final static int SEED = 173;
	private final static int PRIME = 37;

	
	public static int GetHash( int seed, char aChar ) 
	{ 
		return (PRIME * seed) + aChar; 
	}

	public static int GetHash( int seed, char[] charArray ) 
	{
		// A null array gives 0, not the seed.
		if ( charArray == null )
		    return 0;

		int len = charArray.length;
		for ( int i = 0; i < len; i++ ) 
		{
			char aChar = charArray[i];
		    seed = GetHash( seed, aChar );		    
		}

		return seed; 
	}


	/**
	 * Lowercased first, in the root locale whatever the device's, so the hash is case-insensitive.
	 * Example: "a" gives 37 * 173 + 97 = 6498.
	 */
	public static int GetHash( String str )
	{
		String strLower = str.toLowerCase( Locale.ROOT ); 
		char[] charArray = strLower.toCharArray();
		return GetHash( SEED, charArray );		
	}
	

	/**
	 * Joins the items' toString values with '#', so {1, 2} hashes as "1#2". A null element throws.
	 */
	public static int GetHash( Object[] items )
	{
		StringBuilder builder = new StringBuilder();
		for ( int ind = 0; ind < items.length; ind++ )
		{
			if ( ind != 0 )
				builder.append( '#' );
			
			builder.append( items[ind].toString() );
		}
		
		return GetHash( builder.toString() );
	}
}
