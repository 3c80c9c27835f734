// Stand-in for software.bernie.geckolib.animation.AnimationState (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
    private final T animatable;
    private final AnimationController<T> controller;

    public AnimationState(T animatable, AnimationController<T> controller) {
        this.animatable = animatable;
        this.controller = controller;
    }

    public T getAnimatable() {
        return this.animatable;
    }

    public AnimationController<T> getController() {
        return this.controller;
    }
}
