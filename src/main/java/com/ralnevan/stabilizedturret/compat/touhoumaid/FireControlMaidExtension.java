/*
 * Registers the cannon loading feature with the maid framework's extension hooks. It adds the task
 * that maids can be assigned and a core behaviour added to every maid's brain at priority 100. On
 * the client only, it also adds the arm and tilt animation.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import com.github.tartaricacid.touhoulittlemaid.client.animation.HardcodedAnimationManger;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.mojang.datafixers.util.Pair;

import java.util.List;

import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@LittleMaidExtension
public final class FireControlMaidExtension implements ILittleMaid {
    @Override
    public void addMaidTask(final TaskManager manager) {
        manager.add(new TaskCannonLoading());
    }

    @Override
    public void addExtraMaidBrain(final ExtraMaidBrainManager manager) {
        // Core behaviours are listed as pairs of priority and behaviour; this brain contributes
        // the single loading behaviour.
        manager.addExtraMaidBrain(new IExtraMaidBrain() {
            @Override
            public List<Pair<Integer, BehaviorControl<? super EntityMaid>>> getCoreBehaviors() {
                return List.of(Pair.of(100, new MaidCannonLoadingBehavior()));
            }
        });
    }

    /**
     * Marked client-only, so this hook and the client-only animation class it creates are not used
     * on a dedicated server.
     */
    @OnlyIn(Dist.CLIENT)
    @Override
    public void addHardcodeAnimation(final HardcodedAnimationManger manager) {
        manager.addMaidAnimation(new MaidCannonLoadingAnimation());
    }
}
