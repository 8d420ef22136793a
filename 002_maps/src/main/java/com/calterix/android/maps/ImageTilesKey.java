/*
 * Identifies one map tile by its four numbers; equality, hashing and ordering all compare one name
 * string built once from them, so keys work in hash sets and sorted maps alike.
 */
package com.calterix.android.maps;

/**
 * The class ImageTilesKey defines the keys for the ImageTilesCache
 *
 */
class ImageTilesKey implements Comparable<ImageTilesKey> {
	/**
	 * Queue priority only; it can change and is not part of the name, so keys differing only in
	 * sort are equal.
	 */
	protected float sort;
	
	private final int levelOfDetails;
	private final int x;
	private final int y;
	private final int level;
	
	private final String asString;
	
	
	public ImageTilesKey(int levelOfDetails,int x,int y,int level) {
		this.levelOfDetails = levelOfDetails;
		this.x=x;
		this.y=y;
		this.level=level;
		asString=genTileName(levelOfDetails,x,y,level);
	}	
	
	public int getLevelOfDetails() {
		return levelOfDetails;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getLevel() {
		return level;
	}



	/**
	 * For example 12, 3, 4, 1 gives Tile12_Meter_3_4_1.
	 */
	private static String genTileName(int levelOfDetails,int x,int y,int z) {
		StringBuilder sb = new StringBuilder();
		sb.append("Tile");
		sb.append(levelOfDetails);
		sb.append("_Meter_");
		sb.append(x);
		sb.append("_");
		sb.append(y);
		sb.append("_");
		sb.append(z);
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return asString.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ImageTilesKey) {
			ImageTilesKey other = (ImageTilesKey)obj;
			return asString.equals(other.asString);
		}
		else return super.equals(obj);
	}
	
	@Override
	public String toString() {
		return asString;
	}
			
	/**
	 * Plain string order, so a name starting Tile10 sorts before one starting Tile9; ordering
	 * follows the name, not the numbers.
	 */
	public int compareTo(ImageTilesKey another) {
		return asString.compareTo(another.asString);
	}
}
