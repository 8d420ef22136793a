package com.calterix.android.maps;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GetOfflineMaps: the map revision and the tiles, each as "level#levelOfDetails#tileX#tileY".
 */
class OfflineMapsResult
{
  public int revision;

  public List<String> tiles = new ArrayList<String>();
}
