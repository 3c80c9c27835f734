/*
 * Keeps a smoothed engine sound RPM clamped to the range -1024 to 1024. target computes the goal
 * from the settings and drive speeds. synchronize stores a value received from elsewhere, and
 * tickClient eases rpm toward that value at the settings' acceleration and deceleration rates.
 * When the engine is inactive or sound RPM is disabled, rpm drops to 0 at once.
 */
package com.ralnevan.stabilizedturret.content.turbine;

public final class EngineSoundRpmController {
  private float rpm;
  private float synchronizedRpm;

  public float rpm() {
    return rpm;
  }

  public void restore(float value) {
    // Non-finite input becomes 0 and the rest is clamped, e.g. restore(2000) stores 1024.
    rpm = Float.isFinite(value) ? Math.max(-1024f, Math.min(1024f, value)) : 0f;
  }

  public void synchronize(float value, boolean initialObservation) {
    synchronizedRpm = Float.isFinite(value) ? Math.max(-1024f, Math.min(1024f, value)) : 0f;
    // On the first observation, rpm snaps to the synced value instead of ramping up from 0.
    if (initialObservation) {
      restore(synchronizedRpm);
    }
  }

  public void tickClient(EngineControlSettings settings, boolean active, float deltaSeconds) {
    tick(settings, active, synchronizedRpm, deltaSeconds);
  }

  public void tick(
      EngineControlSettings settings, boolean active, float target, float deltaSeconds) {
    if (!active || !settings.soundRpmEnabled()) {
      rpm = 0f;
      return;
    }
    rpm =
        EngineBehaviorController.advance(
            rpm,
            target,
            settings.soundRpmAcceleration(),
            settings.soundRpmDeceleration(),
            deltaSeconds);
  }

  public static float target(
      EngineControlSettings settings, EngineDriveBehavior drive, boolean active) {
    if (!active || !settings.soundRpmEnabled()) return 0f;
    // If either track speed is negative, the target becomes the negative maximum RPM.
    int sign = drive.leftSpeed() < 0f || drive.rightSpeed() < 0f ? -1 : 1;
    return sign * settings.soundMaxRpm();
  }

  public static boolean acceleratingMagnitude(float current, float target) {
    // True only when the magnitude grows by more than 0.001 without crossing zero, e.g. current -5
    // with target 10 gives false.
    return Math.abs(target) > Math.abs(current) + 0.001f
        && (current == 0f || Math.signum(current) == Math.signum(target));
  }
}
