/*
 * Identifies one map tile by column, row and level of detail; equality over all three fields lets
 * setPosition detect an unchanged window.
 */
package com.calterix.android.maps;

class ImageTilesPos
{
	// identification of an tile
	public int tileX;
	public int tileY;
	public int levelOfDetails;
	
	public ImageTilesPos(int tileX, int tileY, int levelOfDetails)
	{
		this.tileX = tileX;
		this.tileY = tileY;
		this.levelOfDetails = levelOfDetails;
	}

	public ImageTilesPos(ImageTilesPos other)
	{
		this.tileX = other.tileX;
		this.tileY = other.tileY;
		this.levelOfDetails = other.levelOfDetails;
	}
	
	/**
	 * Objects of any other type compare unequal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof ImageTilesPos)
		{
			ImageTilesPos other = (ImageTilesPos)o;
			if (tileX != other.tileX) return false;
			if (tileY != other.tileY) return false;
			if (levelOfDetails != other.levelOfDetails) return false;
			return true;
		}
		return false;
	}
}
