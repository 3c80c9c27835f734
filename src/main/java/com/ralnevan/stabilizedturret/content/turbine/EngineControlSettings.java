/*
 * An immutable set of engine control settings: sound volume, the toggle key, one to MAX_BEHAVIORS
 * drive behaviors, sound RPM easing, and a toggle redstone channel. The canonical constructor
 * validates every value, and the shorter constructors fill in an empty channel and default RPM
 * values.
 */
package com.ralnevan.stabilizedturret.content.turbine;

import java.util.List;
import java.util.Objects;

public record EngineControlSettings(
      float soundVolume, String engineToggleKey, List<EngineDriveBehavior> behaviors,
      boolean soundRpmEnabled, float soundRpmAcceleration, float soundRpmDeceleration,
      float soundMaxRpm, EngineRedstoneChannel toggleChannel) {
   public static final int MAX_BEHAVIORS = 64;
   public static final float DEFAULT_SOUND_RPM_RATE = EngineDriveBehavior.DEFAULT_RATE;
   /**
    * A quarter of MAX_SPEED, which is 256.
    */
   public static final float DEFAULT_SOUND_MAX_RPM = EngineDriveBehavior.MAX_SPEED / 4.0F;

   public EngineControlSettings(float soundVolume, String engineToggleKey,
         List<EngineDriveBehavior> behaviors, boolean soundRpmEnabled,
         float soundRpmAcceleration, float soundRpmDeceleration, float soundMaxRpm) {
      this(soundVolume, engineToggleKey, behaviors, soundRpmEnabled, soundRpmAcceleration,
            soundRpmDeceleration, soundMaxRpm, EngineRedstoneChannel.EMPTY);
   }

   public EngineControlSettings(
         float soundVolume, String engineToggleKey, List<EngineDriveBehavior> behaviors) {
      this(soundVolume, engineToggleKey, behaviors, false, DEFAULT_SOUND_RPM_RATE,
            DEFAULT_SOUND_RPM_RATE, DEFAULT_SOUND_MAX_RPM);
   }

   /**
    * The toggle key may be empty, as it is in defaults(), but not null or longer than 64
    * characters. The behavior list is copied so that later changes to the caller's list have no
    * effect here.
    */
   public EngineControlSettings {
      Objects.requireNonNull(toggleChannel);
      EngineDriveBehavior.requireRange(soundVolume, 0.0F, 300.0F);
      EngineDriveBehavior.requireRange(soundRpmAcceleration, 0.0F, EngineDriveBehavior.MAX_SPEED);
      EngineDriveBehavior.requireRange(soundRpmDeceleration, 0.0F, EngineDriveBehavior.MAX_SPEED);
      EngineDriveBehavior.requireRange(soundMaxRpm, 0.0F, EngineDriveBehavior.MAX_SPEED);
      if (engineToggleKey == null || engineToggleKey.length() > 64) {
         throw new IllegalArgumentException("Invalid engine toggle key");
      }
      behaviors = List.copyOf(behaviors);
      if (behaviors.isEmpty() || behaviors.size() > MAX_BEHAVIORS) {
         throw new IllegalArgumentException("Invalid engine behavior count");
      }
   }

   public static EngineControlSettings defaults() {
      return new EngineControlSettings(150.0F, "",
            List.of(EngineDriveBehavior.defaults()));
   }
}
