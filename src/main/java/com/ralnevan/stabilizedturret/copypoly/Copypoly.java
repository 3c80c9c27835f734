/*
 * Declares the armour block, its item, block entity type and editor menu type, and wires them into
 * the game when register is called with the mod event bus. The deferred registers must be attached
 * through register before registration runs, and the static holders only resolve their values
 * after that. register also maps a legacy block id onto the new one, hooks packet registration,
 * adds the item to the building blocks tab, and installs a game-bus right-click listener. That
 * listener opens the block's editor on a sneaking click.
 */
package com.ralnevan.stabilizedturret.copypoly;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Shared registries, event listeners, and payload registration for the armour block.
 */
public final class Copypoly {
	private Copypoly() {}

	public static final String MODID = "create_fire_control";
	public static final ResourceLocation ARMOR_ID = id("camouflaged_polyhedral_armor");
	private static final ResourceLocation LEGACY_ID = ResourceLocation.fromNamespaceAndPath("copypoly", "copycat_polyhedron");

	/**
	 * These three registers take the namespace from ARMOR_ID, which resolves to MODID, so every
	 * entry shares one namespace with the menu register.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ARMOR_ID.getNamespace());
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ARMOR_ID.getNamespace());
	public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ARMOR_ID.getNamespace());
	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MODID);
	/**
	 * dynamicShape and noOcclusion are needed because the block's outline and collision come from
	 * its block entity rather than a fixed cube.
	 */
	public static final DeferredBlock<PolyBlock> POLY = BLOCKS.register(ARMOR_ID.getPath(), () -> new PolyBlock(
			BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2f).sound(SoundType.METAL)
					.noOcclusion().dynamicShape()));
	public static final DeferredItem<BlockItem> ITEM =
			ITEMS.register(ARMOR_ID.getPath(), () -> new PolyItem(POLY.get()));
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PolyBlockEntity>> ENTITY =
			ENTITIES.register(ARMOR_ID.getPath(), () -> BlockEntityType.Builder.of(PolyBlockEntity::new, POLY.get()).build(null));
	public static final DeferredHolder<MenuType<?>, MenuType<PolyMenu>> MENU =
			MENUS.register("polyhedron_editor", () -> IMenuTypeExtension.create(PolyMenu::new));

	public static void register(IEventBus bus) {
		// Aliases let saved worlds that still contain the legacy id load it as this block, item
		// and block entity. They are added only when the legacy mod is absent, since otherwise
		// that mod still owns the id.
		if (!ModList.get().isLoaded(LEGACY_ID.getNamespace())) {
			BLOCKS.addAlias(LEGACY_ID, ARMOR_ID);
			ITEMS.addAlias(LEGACY_ID, ARMOR_ID);
			ENTITIES.addAlias(LEGACY_ID, ARMOR_ID);
		}
		BLOCKS.register(bus);
		ITEMS.register(bus);
		ENTITIES.register(bus);
		MENUS.register(bus);
		bus.addListener(PolyPackets::register);
		// Lowest priority lets every other listener cancel or deny the click before this one acts.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Copypoly::rightClick);
		bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
			if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) event.accept(ITEM);
		});
	}

	static void rightClick(PlayerInteractEvent.RightClickBlock event) {
		// A cancelled event or a denied block use means another handler has already claimed the
		// click.
		if (event.isCanceled() || event.getUseBlock() == TriState.FALSE) return;
		Player player = event.getEntity();
		// Wrench clicks are left alone so the block's own wrench handling in useItemOn can take
		// them.
		if (!player.isShiftKeyDown() || event.getItemStack().is(Tags.Items.TOOLS_WRENCH)) return;
		if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof PolyBlock block) {
			block.openEditor(event.getLevel(), event.getPos(), player);
			event.setCanceled(true);
			// Cancelling stops vanilla handling, and the sided result reports success on the
			// client (arm swing) and consume on the server.
			event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
		}
	}

	public static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath(MODID, path);
	}
}
