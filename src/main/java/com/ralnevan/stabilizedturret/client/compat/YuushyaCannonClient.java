/*
 * Registers a listener on the mod event bus that, once models are baked, replaces every
 * block-state model of two barrel blocks with Yuushya wrapper models. The listener first calls
 * YuushyaCannonComponentRenderer.clearCache.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.yuushya.modelling.client.NeoItemBlockModel;
import com.yuushya.modelling.client.NeoShowBlockModel;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;

/** Wraps the Yuushya barrel block models in Yuushya's item and show block models. */
public final class YuushyaCannonClient {
	public static void register(IEventBus modBus) {
		modBus.addListener(YuushyaCannonClient::wrapBarrelModels);
	}

	private static void wrapBarrelModels(ModelEvent.ModifyBakingResult event) {
		YuushyaCannonComponentRenderer.clearCache();
		// The regular barrel's states get item block models and the show barrel's states get show
		// block models, each built from the state's horizontal facing.
		wrapItemBarrel(event, ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get());
		wrapShowBarrel(event, ModCbcContent.YUUSHYA_SHOW_MEDIUM_CANNON_BARREL.get());
	}

	private static void wrapItemBarrel(ModelEvent.ModifyBakingResult event, Block barrel) {
		for (var state : barrel.getStateDefinition().getPossibleStates()) {
			var location = BlockModelShaper.stateToModelLocation(state);
			// The baked model is read before its map entry is overwritten, so the wrapper holds
			// the model it replaces; getValue throws if a state lacks HORIZONTAL_FACING.
			var original = event.getModels().get(location);
			var facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
			event.getModels().put(location, new NeoItemBlockModel(facing, original));
		}
	}

	private static void wrapShowBarrel(ModelEvent.ModifyBakingResult event, Block barrel) {
		for (var state : barrel.getStateDefinition().getPossibleStates()) {
			var location = BlockModelShaper.stateToModelLocation(state);
			var original = event.getModels().get(location);
			var facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
			event.getModels().put(location, new NeoShowBlockModel(facing, original));
		}
	}

	/**
	 * Only static members are used, so instances are not created.
	 */
	private YuushyaCannonClient() {
	}
}
