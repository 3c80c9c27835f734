/*
 * Chooses which drive behavior applies on each call, based on pressed keys and redstone, and
 * provides a rate limiter that moves speeds toward targets. select advances an internal tick
 * counter that favours the most recently activated behavior. When selection moves from one
 * behavior to another, motionBehavior holds blended rates from EngineTransitionRules until
 * completeTransition sets it back to the selected behavior.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public final class EngineBehaviorController {
   /**
    * Both arrays are indexed by behavior position: matched holds the previous call's active state,
    * and activation holds the tick at which each behavior last became active.
    */
   private final boolean[]  matched    = new boolean[EngineControlSettings.MAX_BEHAVIORS];
   private final long[]     activation = new long[EngineControlSettings.MAX_BEHAVIORS];
   private long tick;
   private EngineDriveBehavior lastBehavior = EngineDriveBehavior.defaults();
   private EngineDriveBehavior motionBehavior = lastBehavior;
   private int activeBehaviorIndex = -1;

   public void reset(EngineDriveBehavior fallback) {
      Arrays.fill(matched, false);
      Arrays.fill(activation, 0L);
      tick = 0L;
      lastBehavior = fallback;
      motionBehavior = fallback;
      activeBehaviorIndex = -1;
   }

   public int select(List<EngineDriveBehavior> behaviors, Predicate<String> pressed) {
      return select(behaviors, pressed, index -> false);
   }

   /**
    * A behavior is active when its redstone test passes, or when it has keys and every key is
    * pressed, so a keyless behavior becomes active only through redstone. The newest activation
    * wins, and on a tie the later behavior wins if its key count is equal or larger. For example,
    * [w] active since tick 5 loses to [w, shift] activated at tick 9. The method returns -1 when
    * nothing is active.
    */
   public int select(List<EngineDriveBehavior> behaviors, Predicate<String> pressed,
         IntPredicate redstonePowered) {
      tick++;
      int selected = -1;

      for (int i = 0; i < behaviors.size(); i++) {
         var behavior = behaviors.get(i);
         boolean active = redstonePowered.test(i) || (!behavior.keys().isEmpty()
               && behavior.keys().stream().allMatch(pressed));
         if (active && !matched[i]) activation[i] = tick;
         matched[i] = active;

         if (active && (selected < 0 || activation[i] > activation[selected]
               || (activation[i] == activation[selected]
               && behavior.keys().size() >= behaviors.get(selected).keys().size()))) {
            selected = i;
         }
      }

      if (selected >= 0) {
         var next = behaviors.get(selected);
         // Switching from one behavior to another uses transition rates, while starting from none
         // (-1) applies the new behavior directly. Reselecting the same index leaves
         // motionBehavior as it was.
         if (selected != activeBehaviorIndex) {
            motionBehavior = activeBehaviorIndex >= 0
                  ? EngineTransitionRules.rates(lastBehavior, next)
                  : next;
         }
         lastBehavior = next;
      } else {
         // With nothing active, motion falls back to the last behavior's own rates.
         motionBehavior = lastBehavior;
      }
      activeBehaviorIndex = selected;
      return selected;
   }

   public EngineDriveBehavior lastBehavior() { return lastBehavior; }

   public EngineDriveBehavior motionBehavior() { return motionBehavior; }

   public void completeTransition() { motionBehavior = lastBehavior; }

   /**
    * Any rate of at least MAX_SPEED is treated as instantaneous. When current and target have
    * opposite signs, speed first falls to zero at the deceleration rate, and the rest of the time
    * is spent accelerating; a deceleration of 0 holds the current speed. For example, current 100,
    * target -50, deceleration 200, acceleration 100 and 1 second give 0.5 s to reach zero, then 50
    * more toward -50, so the result is -50.
    */
   public static float advance(float current, float target, float acceleration, float deceleration,
         float seconds) {
      if (current == target) return target;
      if (current != 0.0F && target != 0.0F && Math.signum(current) != Math.signum(target)) {
         if (deceleration == 0.0F) return current;
         float timeToZero = instantaneous(deceleration) ? 0.0F : Math.abs(current) / deceleration;
         if (timeToZero > seconds) return approach(current, 0.0F, deceleration * seconds);
         if (instantaneous(acceleration)) return target;
         return approach(0.0F, target, acceleration * (seconds - timeToZero));
      }
      // Without a sign change, moving away from zero uses acceleration and moving toward zero uses
      // deceleration.
      float rate = Math.abs(target) > Math.abs(current) ? acceleration : deceleration;
      if (instantaneous(rate)) return target;
      return approach(current, target, rate * seconds);
   }

   private static boolean instantaneous(float rate) {
      return rate >= EngineDriveBehavior.MAX_SPEED;
   }

   private static float approach(float current, float target, float amount) {
      return current < target ? Math.min(target, current + amount)
                              : Math.max(target, current - amount);
   }
}
