// Stand-in for software.bernie.geckolib.animatable.instance.AnimatableInstanceCache (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
    private final Object animatable;

    public AnimatableInstanceCache(Object animatable) {
        this.animatable = animatable;
    }
}
