/*
 * Keeps a rolling history of floor-level readings, bounded both by how many entries it holds and
 * by how old they may be. It also keeps a count of how often each level appears among the entries
 * it still holds. Each put appends an entry, bumps that level's count and then trims, so the
 * entries and the counts always describe the same window.
 */
package com.calterix.android.locator.level;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

class LevelHistory {
  private class LevelItem{
    public int level;
    public long time;
    public int heightByPressureInMeter;
      
    public LevelItem(int level, long time, int heightByPressureInMeter){
      this.level = level;
      this.time = time;
      this.heightByPressureInMeter = heightByPressureInMeter;
    }
  }
  
  private final int maxHistoryCount;
  private final long maxStoreTime;
   
  ArrayList<LevelItem> levelItems;
  public TreeMap<Integer, Integer> levelUseCount; 
  
  /**
   * Trims first by count and then by age. Each removed entry lowers its level's count, and the key
   * is dropped when the count reaches zero, so levelUseCount.size() is the number of distinct
   * levels still held. With a limit of 100, the 101st put removes the oldest entry. The age pass
   * can stop at the first entry that is new enough, because entries are appended in time order.
   */
  private void tile(){
    while(levelItems.size()>maxHistoryCount){
      int level = levelItems.get(0).level;
      levelItems.remove(0);
      if(levelUseCount.containsKey(level)){
        int count = levelUseCount.get(level);
        if(count > 1) levelUseCount.put(level, count-1);
        else levelUseCount.remove(level);
      }
    }
    
    {
      long cutTime = new Date().getTime() - maxStoreTime;
      while(levelItems.size()>0 && levelItems.get(0).time  < cutTime){
        int level = levelItems.get(0).level;
        levelItems.remove(0);
        if(levelUseCount.containsKey(level)){
          int count = levelUseCount.get(level);
          if(count > 1) levelUseCount.put(level, count-1);
          else levelUseCount.remove(level);
        }
      }
    }
  }
  
  
  
  public LevelHistory(int maxHistoryCount, int maxStoreTimeInSec){
    this.maxHistoryCount = maxHistoryCount;
    // The multiplication uses 1000L so that it is done in long arithmetic. For example, 100
    // seconds becomes 100000 ms.
    this.maxStoreTime = maxStoreTimeInSec * 1000L;
    
    levelItems = new ArrayList<LevelItem>();
    levelUseCount = new TreeMap<Integer, Integer>();
  }
  
  public synchronized void reset(){
    levelItems.clear();
    levelUseCount.clear();
  }
  
  public synchronized void put(int level, int heightByPressureInMeter){
    levelItems.add(new LevelItem(level, new Date().getTime(), heightByPressureInMeter));
    
    
    if(levelUseCount.containsKey(level)){
      int oldCount = levelUseCount.get(level);
      levelUseCount.put(level, oldCount +1);
    }
    else{
      levelUseCount.put(level, 1);
    }
    
    tile();
  }

}
