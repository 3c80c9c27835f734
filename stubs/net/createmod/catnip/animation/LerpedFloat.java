// Stand-in for catnip's LerpedFloat (not served by any registry): only the members this mod calls.
package net.createmod.catnip.animation;

/** A float that chases a target once per tick and interpolates between the last two ticks. */
public final class LerpedFloat {
    private float value;
    private float previousValue;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaser = Chaser.LINEAR;

    private LerpedFloat() {
    }

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public LerpedFloat startWithValue(double value) {
        this.value = this.previousValue = this.chaseTarget = (float) value;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaser = chaser;
        return this;
    }

    public void tickChaser() {
        previousValue = value;
        value = (float) chaser.chase(value, chaseSpeed, chaseTarget);
    }

    /** Moves the chase target on by count steps of the given size. */
    public void bump(int count, double step) {
        chaseTarget += (float) (count * step);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    @FunctionalInterface
    public interface Chaser {
        Chaser LINEAR = (current, speed, target) -> current + Math.max(-speed, Math.min(speed, target - current));
        Chaser EXP = (current, speed, target) -> current + (target - current) * speed;

        double chase(double current, double speed, double target);
    }
}
