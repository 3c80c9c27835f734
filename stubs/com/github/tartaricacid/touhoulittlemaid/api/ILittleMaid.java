// Stand-in for com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid (host/library code not served by any registry): only the members this mod calls.
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

public interface ILittleMaid {
    default void addMaidTask(TaskManager manager) {
    }

    default void addExtraMaidBrain(ExtraMaidBrainManager manager) {
    }

    default void addHardcodeAnimation(HardcodedAnimationManger manager) {
    }
}
