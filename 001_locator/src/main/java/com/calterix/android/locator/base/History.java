/*
 * Keeps a rolling window of timestamped double samples in two parallel lists that share indexes.
 * put appends the current time and value, then trims the window by count and by age. calcAverage
 * averages the samples that are no older than a given number of seconds. The public methods lock
 * the instance, and the private trim runs inside put's lock.
 */
package com.calterix.android.locator.base;

import java.util.ArrayList;
import java.util.Date;

public class History {

  final private int maxHistoryCount;
  final private long maxStoreTime;

  ArrayList<Long> timeList;
  ArrayList<Double> values;

  
  // maxHistoryCount: max entries
  // maxStoreTimeInSec: max storetime in seconds
  public History(int maxHistoryCount, int maxStoreTimeInSec) {
    this.maxHistoryCount = maxHistoryCount;
    // Multiplying by 1000L widens to long before the multiply, so large second counts cannot
    // overflow int.
    this.maxStoreTime = maxStoreTimeInSec*1000L;
    timeList = new ArrayList<>();
    values = new ArrayList<>();
  }
  
  
  
  public synchronized void reset() {
    timeList.clear();
    values.clear();
  }
  
  
  
  
  /**
   * Drops the oldest entries first by count, then any entry older than maxStoreTime. Removing
   * index 0 from both lists keeps them aligned.
   */
  private void tile() {
    while(timeList.size() > maxHistoryCount) {
      timeList.remove(0);
      values.remove(0);
    }
    Date now = new Date();
    long cutTime = now.getTime() - maxStoreTime;
    while ((timeList.size() > 0) && (timeList.get(0) < cutTime)) {
      timeList.remove(0);
      values.remove(0);
    }
  }

  
  
  
  public synchronized void put(double value) {
    Date now = new Date();
    long actTime = now.getTime();
    timeList.add(actTime);
    values.add(Double.valueOf(value));
    tile();
  }
  
  
  public synchronized double calcAverage(int timeInSec) {
    Date now = new Date();
    long cutTime = now.getTime() - (timeInSec*1000L);
    double sum=0;
    int count=0;
    
    for (int i=0;i<values.size();i++) {
      if (timeList.get(i) >= cutTime) {
        sum += values.get(i);
        count++;
      }
    }
    
    // Returns 0 when no sample falls in the window, for example on an empty history.
    if (count < 1) {
      return 0;
    } else {
      return sum/count;
    }
  }
  
  
}
