package com.sylatra;

public class ValueHolder2 {
  private final float baseValue;
  private float value;
  private float lastValue;

  /**
   * baseValue is fixed at 1 whatever def is, and lastValue starts at -1.
   */
  public ValueHolder2(float def) {
    baseValue = 1f;
    value = def;
    lastValue = -1f;
  }

}
