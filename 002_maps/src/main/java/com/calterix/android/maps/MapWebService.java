package com.calterix.android.maps;

/**
 * operations for the map tiles web service
 */
class MapWebService extends BaseWebService
{
  private static final String ServiceURL = "https://tilesservices.webservices.example/MapServices.asmx";
  private static final String NAMESPACE = "http://tilesservices.webservice.example";

  public MapWebService()
  {
    super(ServiceURL, NAMESPACE);
  }

    
  /**
   * Returns a list of tiles that are required to download for the given apiKey
   * @param apiKey The api key used for authentication
   * @param maxZoomLevel The max. zoom level to download
   * @return OfflineMapsResult
   */
  public OfflineMapsResult getOfflineMaps(String apiKey,int maxZoomLevel )
  {
    // Create request to get the offline maps
    StringBuilder sb = new StringBuilder();
    sb.append("<apiKey>");
    sb.append(apiKey);
    sb.append("</apiKey>");
    
    sb.append("<maxZoomLevel>");
    sb.append(maxZoomLevel);
    sb.append("</maxZoomLevel>");

    String params = sb.toString();
    String xmlData = call("GetOfflineMaps", params);

    // Parse offline maps from response
    OfflineMapsResultParser parser = new OfflineMapsResultParser();
    return parser.parse(xmlData);
  }

}
