// Stand-in for software.bernie.geckolib.animation.RawAnimation (host/library code not served by any registry): only the members this mod calls.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of animation names to play. */
public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        this.stages.add(animationName);
        return this;
    }

    public List<String> getAnimationStages() {
        return List.copyOf(this.stages);
    }
}
