/*
 * Builds intermediate positions on the straight line between two positions. The x, y and accuracy
 * values are blended linearly. The list comes back empty if either position is null.
 */
package com.calterix.android.locator.world;

import java.util.ArrayList;

class World_LinearInterpolator 
{
	public ArrayList<World_Position> createInterpolationPoints(World_Position prevPos, World_Position actPos)
	{
		ArrayList<World_Position> result = new ArrayList<World_Position>();
		if (prevPos == null) return  result;
		if (actPos == null) return result;
		
		int count = 10;
		// For count 10 the loop runs ind 1 to 8, so p takes 0.1 through 0.8 and eight points are
		// returned, with neither endpoint included; e.g. x from 0 to 10 gives 1, 2, …, 8, and
		// fields other than x, y and accuracy keep the no-arg constructor's defaults.
		for (int ind = 1; ind < count-1; ind++)
		{
			float p = (float) ind / (float) count;
			World_Position pos = new World_Position();
			pos.x = prevPos.x + (actPos.x - prevPos.x) * p; 
			pos.y = prevPos.y + (actPos.y - prevPos.y) * p;
			pos.accuracyInMeters = prevPos.accuracyInMeters + (actPos.accuracyInMeters - prevPos.accuracyInMeters) * p;
			
			result.add(pos);
		}
		
		return result;
	}
}
