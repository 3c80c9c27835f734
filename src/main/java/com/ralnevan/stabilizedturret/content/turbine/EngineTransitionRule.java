package com.ralnevan.stabilizedturret.content.turbine;

/**
 * Which behaviour's rates a change of behaviour uses. The ordinals travel on the wire and are stored
 * in NBT, so the order of the constants is fixed.
 */
public enum EngineTransitionRule {
  DEFAULT,
  OUTGOING,
  INCOMING;

  private static final EngineTransitionRule[] VALUES = values();

  /** A received ordinal out of range fails the decode. */
  public static EngineTransitionRule network(int ordinal) {
    if (ordinal < 0 || ordinal >= VALUES.length) throw new IllegalArgumentException("Invalid engine transition rule");
    return VALUES[ordinal];
  }

  /** A stored ordinal out of range, or a missing one, loads as DEFAULT. */
  public static EngineTransitionRule stored(int ordinal) {
    return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DEFAULT;
  }
}
