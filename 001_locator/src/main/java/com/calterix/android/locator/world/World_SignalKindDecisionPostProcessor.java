package com.calterix.android.locator.world;

import java.util.Date;

class World_SignalKindDecisionPostProcessor extends World_PositionPostProcessorFunction 
{
	
	private World_Position posGPS;
	private World_Position posWIFI;
	private World_Position posBEACON;
	
	/*
	 * apply the postprocessing to the given world position. The given Position may be modified directly!
	 * return the pointer to the resulting position
	 */
	@Override
	public World_Position apply(World_Position pos)
	{
		// Remembers the last position per source; each call replaces that source's entry.
		if (pos.posSource == World_Position.PosSource_Gps) this.posGPS = pos;
		if (pos.posSource == World_Position.PosSource_Wifi) this.posWIFI = pos;
		if (pos.posSource == World_Position.PosSource_Beacon) this.posBEACON = pos;
		
		long currentTime = (new Date()).getTime();
		
		long diffGPS = Long.MAX_VALUE;
		long diffWIFI = Long.MAX_VALUE;
		long diffBEACON = Long.MAX_VALUE;
		
		if (posGPS != null) diffGPS = currentTime - posGPS.timestamp.getTime();
		if (posWIFI != null) diffWIFI = currentTime - posWIFI.timestamp.getTime();
		if (posBEACON != null) diffBEACON = currentTime - posBEACON.timestamp.getTime();

		diffGPS = 0;
		
		// A beacon fix under 15 s old wins, then a wifi fix under 15 s. Otherwise the last GPS
		// position is returned, which is null if none has been seen.
		if (diffBEACON < 15000) return this.posBEACON;
		if (diffWIFI < 15000) return this.posWIFI;
		
		
		//return the best of both;
		if (diffWIFI < diffGPS) return this.posWIFI;
		
		return this.posGPS;
	}
	

}
