package com.calterix.android.locator.base;

/**
 * Different kinds of routes
 */
public enum RouteKind {

	/**
	 * Routing with WiFi positioning
	 */
	USE_WIFI_POS(0),
	
	/**
	 * Calculate route for walks only
	 */
	IS_WALK(1),
	
	/**
	 * Routing, position is not used
	 */
	USE_NO_POS(2),
	
	/**
	 * Routing with GPS positioning
	 */
	USE_GPS_POS(3);
	
	private int code;
	
    private RouteKind(int aCode) {
        this.code = aCode;
    }
    
    public int getCode() { return code; }
    
    /**
     * Codes match the constructor arguments, so fromCode(getCode()) returns the same kind. Unknown
     * codes fall back to USE_WIFI_POS instead of throwing.
     */
    public static RouteKind fromCode(int aKindCode) {
    	
    	switch (aKindCode) {
    		case 0: return USE_WIFI_POS;
    		case 1: return IS_WALK;
    		case 2: return USE_NO_POS;
    		case 3: return USE_GPS_POS;
    	}
    	
    	// Default value
    	return USE_WIFI_POS;
    }
}
