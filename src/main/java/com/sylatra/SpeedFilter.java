/*
 * Stores three floats at construction: base 1, a given value, last -1.
 */
package com.sylatra;

public class SpeedFilter {
  private final float baseValue;
  private float value;
  private float lastValue;

  public SpeedFilter(float def) {
    baseValue = 1f;
    value = def;
    lastValue = -1f;
  }

}
