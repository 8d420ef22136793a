package com.calterix.android.maps;

/**
 * One level (storey) of a MapBuilding: its number and its display name.
 */
public class MapLevel
{
	private final int level;
	private final String name;

	public MapLevel(int level, String name)
	{
		this.level = level;
		this.name = name;
	}

	public int getLevel()
	{
		return level;
	}

	public String getName()
	{
		return name;
	}
}
