// Stand-in for com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.client.animation;

import java.util.ArrayList;
import java.util.List;

import com.github.tartaricacid.touhoulittlemaid.api.animation.ICustomAnimation;

import net.minecraft.world.entity.Mob;

public class HardcodedAnimationManger {
    private final List<ICustomAnimation<Mob>> maidAnimations = new ArrayList<>();

    public void addMaidAnimation(ICustomAnimation<Mob> animation) {
        this.maidAnimations.add(animation);
    }
}
