/*
 * Rates how settled the current floor level is. Each setActLevel call records the level in a
 * shared LevelHistory and rates the window that remains. SetActHeight only records into a separate
 * height history.
 */
package com.calterix.android.locator.level;

import com.calterix.android.locator.base.History;

public class LevelQualityWatcher {
  final int MAX_HISTORY_COUNT = 100;
  final int MAX_STORE_TIME_IN_SEC = 100;
  
  private History heightHistory = new History(MAX_HISTORY_COUNT, MAX_STORE_TIME_IN_SEC);
  private LevelHistory levelHistory = new LevelHistory(MAX_HISTORY_COUNT, MAX_STORE_TIME_IN_SEC);
  
  private static LevelQualityWatcher instance;
  
  public static LevelQualityWatcher getInstance(){
    if(instance == null)
      instance = new LevelQualityWatcher();
    return instance;
  }
  /**
   * Ignores both of its arguments. No readings gives 0, and one reading gives 0.3. A float literal
   * widened to double, so the value is about 0.3000000119. Otherwise the result is 1.0 when every
   * held reading names the same level, and 0.5 when they name more than one.
   */
  private double getQuality(int level, int intervalInSec){
    switch(levelHistory.levelItems.size()){
      case 0: return 0;
      case 1: return 0.3f;
    }
    
    switch(levelHistory.levelUseCount.size()){      
      case 0: return 0;
      case 1: return 1.0;
      default:
        return 0.5;
    }
  }
  
  
  
  private LevelQualityWatcher(){
    
  }
  
  public synchronized double setActLevel(int level, int heightByPressureInMeter){
    levelHistory.put(level, heightByPressureInMeter);
    return getQuality(level, 20);
  }
  
  
  public synchronized void SetActHeight(double height){
    heightHistory.put(height);
    
  }
}
