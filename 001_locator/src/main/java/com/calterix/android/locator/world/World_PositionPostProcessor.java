package com.calterix.android.locator.world;

import com.calterix.android.locator.pressure.Pressure_ActScanResultProvider;

import java.util.ArrayList;

class World_PositionPostProcessor 
{

	public World_PositionPostProcessor()
	{
	}
	
	private ArrayList<World_PositionPostProcessorFunction> functions;
	
	{
		this.functions = new ArrayList<World_PositionPostProcessorFunction>();
		functions.add(new World_SignalKindDecisionPostProcessor());
		
		
		if (Pressure_ActScanResultProvider.getInstance().isPressureAvailable())
			functions.add(new World_FunctionReplaceLevelByPressure());
	}
	
	/**
	 * Functions run in list order; each gets the position the one before returned, and the last
	 * result is returned.
	 */
	public World_Position apply(World_Position pos)
	{
		for (World_PositionPostProcessorFunction func : functions)
		{
			pos = func.apply(pos);
		}
		
		return pos;
	}
	
}
