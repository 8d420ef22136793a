/*
 * Loads "BUILDINGS" area items for the visible region and makes the one nearest the map centre the
 * view's current building, copying its properties and level list into a MapBuilding. update
 * requests loading and re-evaluates at once with the items already held; OnLoaded re-evaluates
 * when new items arrive. With no building item loaded, the view's building is cleared and its
 * level set to 0.
 */
package com.calterix.android.maps;

import android.graphics.Canvas;

import java.util.ArrayList;

class MapBuildingsProvider implements IGeoItemProviderCallback
{

	private final GeoItemProvider geoItemProvider;
	private final MapView mapView;
	
	public MapBuildingsProvider(MapView mapView) {
		this.mapView = mapView;
		this.geoItemProvider = new GeoItemProvider(mapView, "BUILDINGS", new int[] {12}, this);
	}

	public void update(Canvas canvas)
	{
		if(this.mapView.isAnimating())
			return;
		
		Projection projcetion = mapView.getProjection();
		final GeoPoint cornerTopLeft = projcetion.fromPixels(0, 0);
		final GeoPoint cornerBottomRight = projcetion.fromPixels(canvas.getWidth(),	canvas.getHeight());
		
		
		//load the geoItems for the visible area
		this.geoItemProvider.start(mapView.getZoomLevel(), 
								   cornerTopLeft.getLatitude(), cornerTopLeft.getLongitude(),
								   cornerBottomRight.getLatitude(), cornerBottomRight.getLongitude());
		this.applyCurrentBuilding();
	}
	
	protected void applyCurrentBuilding(GeoAreaItem geoAreaItem)
	{
		// The same UID as the current building returns early, so the view is not redrawn on every
		// update.
		if(null != this.mapView.building && this.mapView.building.uid.equals(geoAreaItem.getUid()))
			return;
		
		MapBuilding building = new MapBuilding(geoAreaItem.getUid());
		
		for(String key: geoAreaItem.properties.keySet())
		{
			String val = geoAreaItem.getProperty(key);
			building.addProperty(key, val);
		}
		
		building.locationID = geoAreaItem.locationID;
		
		
		String strLevelUIDs = geoAreaItem.getProperty("LEVELS");
		String strLevelNames = geoAreaItem.getProperty("LEVELNAMES");
		// LEVELS is a ';'-separated list of integer IDs, LEVELNAMES a parallel list of names:
		// "1;2;3" with "Ground;First" gives 1 Ground, 2 First and 3 named "3"; a non-numeric ID
		// throws NumberFormatException.
		String at_levels[] = strLevelUIDs.split(";");
		String at_levelnames[] = strLevelNames.split(";");
		for(int ind=0; ind<at_levels.length; ind++)
		{
			int levelUID = Integer.parseInt(at_levels[ind]);
			String levelName = at_levels[ind];
			if(ind<at_levelnames.length)
				levelName = at_levelnames[ind];
			
			building.getLevels().add(new MapLevel(levelUID, levelName));
		}
		mapView.building = building;
		mapView.redraw();
	}
	
	protected void applyCurrentBuilding()
	{	
		
		double dist_to_building = Double.POSITIVE_INFINITY;
		GeoAreaItem current_building = null;
		
		ArrayList<GeoItem> geoItems = this.geoItemProvider.getGeoItems();	
        for(GeoItem geoItem: geoItems)			
		{
			/**
			 * Skip GeoItems that are not GeoAreaItems
			 */
			if(!(geoItem instanceof GeoAreaItem))				
				continue;
			
			/**
			 * Get the relative rect of this area item 
			 */
			GeoAreaItem geoAreaItem = (GeoAreaItem) geoItem;
			RelRect relRect = geoAreaItem.getRelSurroundingRect();
			
			// Distance from the centre to the item's bounding rect in relative coordinates;
			// starting at infinity accepts the first item, and ties go to the later item.
			double curr_dist_to_building = GeoMath.distToRect(relRect, new RelPoint(mapView.centre.x, mapView.centre.y));
			if(curr_dist_to_building>dist_to_building)
				continue;
			
			dist_to_building = curr_dist_to_building;
			current_building = geoAreaItem;
		}
		
        
        if(current_building != null)
			applyCurrentBuilding(current_building);
        else
        {
        	// Redraw happens only if a building was set before.
        	if(null != mapView.building)
        	{
        		mapView.building = null;
        		mapView.level = 0;
        		mapView.redraw();
        	}
        }
	}
	
	public void stop()
	{
		this.geoItemProvider.stop();
	}

	@Override
	public void OnLoaded(ArrayList<GeoItem> geoItems) {
		applyCurrentBuilding();		
	}

	@Override
	public void OnError() {
	}

	@Override
	public void OnCancel() {
	}
}
