// Stand-in for software.bernie.geckolib.animation.AnimationController (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animation;

/**
 * The state handler and sound keyframe handler are stored but never called here, unlike GeckoLib,
 * whose controller runs the state handler on each animation frame.
 */
public class AnimationController<T> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private SoundKeyframeHandler<T> soundKeyframeHandler;
    private RawAnimation currentAnimation;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundKeyframeHandler = handler;
        return this;
    }

    /** The handler for the sound keyframes of the running animation; null when none was set. */
    public SoundKeyframeHandler<T> getSoundKeyframeHandler() {
        return this.soundKeyframeHandler;
    }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    public void forceAnimationReset() {
        this.currentAnimation = null;
    }

    public String getName() {
        return this.name;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A> {
        PlayState handle(AnimationState<A> state);
    }

    @FunctionalInterface
    public interface SoundKeyframeHandler<A> {
        void handle(SoundKeyframeEvent<A> event);
    }

    public static class SoundKeyframeEvent<A> {
        private final A animatable;

        public SoundKeyframeEvent(A animatable) {
            this.animatable = animatable;
        }

        public A getAnimatable() {
            return this.animatable;
        }
    }
}
