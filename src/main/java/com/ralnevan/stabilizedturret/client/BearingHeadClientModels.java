/*
 * During model baking, replaces the baked model of every block state of the Simulated swivel
 * bearing link block with a wrapper. At render time the wrapper returns no quads whenever the
 * model data passed in has BEARING_HEAD_HIDDEN set to true. register must be given the mod event
 * bus for the replacement to happen at all.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.simulated_team.simulated.index.SimBlocks;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps every Simulated bearing-head model so its quads can be hidden through
 * the {@link #BEARING_HEAD_HIDDEN} model data property.
 */
public final class BearingHeadClientModels {
    /**
     * Only Boolean.TRUE hides the head; false or an absent value draws it normally.
     */
    public static final ModelProperty<Boolean> BEARING_HEAD_HIDDEN = new ModelProperty<>();

    public static void register(IEventBus modBus) {
        modBus.addListener(BearingHeadClientModels::wrapBearingHeadModels);
    }

    private static void wrapBearingHeadModels(ModelEvent.ModifyBakingResult event) {
        // Each block state has its own model location, so every state is wrapped separately.
        for (BlockState state : SimBlocks.SWIVEL_BEARING_LINK_BLOCK.get()
            .getStateDefinition()
            .getPossibleStates()) {
            ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
            BakedModel original = event.getModels().get(location);
            if (original != null) {
                event.getModels().put(location, new VisibilityModel(original));
            } else {
                // A state with no baked model is left as it is and only logged.
                StabilizedTurret.LOGGER.warn(
                    "Missing Simulated bearing-head model {}", location);
            }
        }
    }

    private static final class VisibilityModel extends BakedModelWrapper<BakedModel> {
        private VisibilityModel(BakedModel originalModel) {
            super(originalModel);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
            RandomSource random) {
            // This overload has no model data, so it always passes the original quads through.
            return this.originalModel.getQuads(state, side, random);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
            RandomSource random, ModelData data, @Nullable RenderType renderType) {
            // An empty list removes every quad for this side and render type, leaving the head
            // invisible.
            return Boolean.TRUE.equals(data.get(BEARING_HEAD_HIDDEN))
                ? List.of()
                : this.originalModel.getQuads(state, side, random, data, renderType);
        }
    }

    private BearingHeadClientModels() {
    }
}
