// Stand-in for com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated;

public class AnimatedGeoBone {
    private float rotationX;
    private float rotationZ;

    public void addRotationX(float radians) {
        this.rotationX += radians;
    }

    public void addRotationZ(float radians) {
        this.rotationZ += radians;
    }
}
