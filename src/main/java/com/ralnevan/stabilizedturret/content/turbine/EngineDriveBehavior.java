/*
 * A single drive mode: a key chord, a target speed with acceleration and deceleration for each
 * side, entering and leaving transition rules, and a redstone channel. The canonical constructor
 * rejects invalid values, and the shorter constructors default the rules and channel.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record EngineDriveBehavior(
      List<String> keys, float leftSpeed, float leftAcceleration, float leftDeceleration,
      float rightSpeed, float rightAcceleration, float rightDeceleration,
      EngineTransitionRule enteringRates, EngineTransitionRule leavingRates,
      EngineRedstoneChannel redstoneChannel) {
   public static final int MAX_KEYS = 8;
   public static final float MAX_SPEED = 1024.0F;
   public static final float DEFAULT_RATE = 128.0F;

   public EngineDriveBehavior(List<String> keys, float leftSpeed, float leftAcceleration,
         float leftDeceleration, float rightSpeed, float rightAcceleration,
         float rightDeceleration, EngineTransitionRule enteringRates,
         EngineTransitionRule leavingRates) {
      this(keys, leftSpeed, leftAcceleration, leftDeceleration, rightSpeed, rightAcceleration,
            rightDeceleration, enteringRates, leavingRates, EngineRedstoneChannel.EMPTY);
   }

   public EngineDriveBehavior(List<String> keys, float leftSpeed, float leftAcceleration,
         float leftDeceleration, float rightSpeed, float rightAcceleration,
         float rightDeceleration) {
      this(keys, leftSpeed, leftAcceleration, leftDeceleration, rightSpeed, rightAcceleration,
            rightDeceleration, EngineTransitionRule.DEFAULT, EngineTransitionRule.DEFAULT);
   }

   public EngineDriveBehavior {
      Objects.requireNonNull(enteringRates);
      Objects.requireNonNull(leavingRates);
      Objects.requireNonNull(redstoneChannel);
      keys = List.copyOf(keys);
      // A chord may hold at most MAX_KEYS distinct keys of 1 to 64 characters each; an empty chord
      // is allowed.
      if (keys.size() > MAX_KEYS || new HashSet<>(keys).size() != keys.size()
            || keys.stream().anyMatch(k -> k.isEmpty() || k.length() > 64)) {
         throw new IllegalArgumentException("Invalid engine chord");
      }
      // Speeds are signed within ±1024; rates run from 0 to 1024, and
      // EngineBehaviorController.advance treats 1024 as instantaneous.
      requireRange(leftSpeed, -MAX_SPEED, MAX_SPEED);
      requireRange(rightSpeed, -MAX_SPEED, MAX_SPEED);
      requireRange(leftAcceleration, 0.0F, MAX_SPEED);
      requireRange(rightAcceleration, 0.0F, MAX_SPEED);
      requireRange(leftDeceleration, 0.0F, MAX_SPEED);
      requireRange(rightDeceleration, 0.0F, MAX_SPEED);
   }

   /**
    * No keys, 256 on both sides, and a rate of 128 in every direction.
    */
   public static EngineDriveBehavior defaults() {
      return new EngineDriveBehavior(List.of(), MAX_SPEED / 4.0F, DEFAULT_RATE, DEFAULT_RATE,
            MAX_SPEED / 4.0F, DEFAULT_RATE, DEFAULT_RATE);
   }

   /**
    * For example, a left speed of -300 and a right speed of 200 give 300.
    */
   public float maximumMagnitude() { return Math.max(Math.abs(leftSpeed), Math.abs(rightSpeed)); }

   /**
    * NaN and infinities fail the isFinite check and are rejected as well.
    */
   public static void requireRange(float value, float minimum, float maximum) {
      if (!Float.isFinite(value) || value < minimum || value > maximum) {
         throw new IllegalArgumentException("Engine value outside " + minimum + ".." + maximum);
      }
   }
}
