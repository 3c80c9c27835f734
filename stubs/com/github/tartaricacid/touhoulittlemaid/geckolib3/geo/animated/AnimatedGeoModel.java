// Stand-in for com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

public class AnimatedGeoModel {
    private AnimatedGeoBone rightArm;
    private AnimatedGeoBone leftArm;

    public AnimatedGeoBone rightArm() {
        return this.rightArm;
    }

    public AnimatedGeoBone leftArm() {
        return this.leftArm;
    }
}
