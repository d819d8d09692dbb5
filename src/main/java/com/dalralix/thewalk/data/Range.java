package com.dalralix.thewalk.data;

/**
 * Defines a range that random values can be drawn from.
 */
public class Range {

  /**
   * getValue draws uniformly from [min, max); if min > max it draws from (max, min].
   */
  private float mMax, mMin;

  public Range(float min, float max) {
    mMax = max;
    mMin = min;
  }

  public float getValue() {
    return (float) (mMin + (Math.random() * (mMax - mMin)));
  }

  public float getMax() {
    return mMax;
  }

  public float getMin() {
    return mMin;
  }

  public float getAverage() {
    return (mMax + mMin) / 2;
  }
}
