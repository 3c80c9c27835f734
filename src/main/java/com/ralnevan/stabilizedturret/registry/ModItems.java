/*
 * Declares the deferred item register for the create_fire_control namespace and the item holders
 * that other classes read, such as the creative tab. Most entries are block items made by
 * registerSimpleBlockItem, which takes the item's registry name from the ModBlocks holder it
 * wraps. One entry is a plain item with no block, and two build custom item classes inside
 * suppliers. Since registration is deferred, a holder's get() only works once this register is
 * attached and the item registry event has run.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.magazine.FoldingMagazineItem;
import com.ralnevan.stabilizedturret.content.remote.WirelessControllerItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items REGISTER = DeferredRegister.createItems("create_fire_control");

    /**
     * registerSimpleItem builds a plain Item with the given properties under the id
     * composite_armor_plate.
     */
    public static final DeferredItem<Item> COMPOSITE_ARMOR_PLATE =
            REGISTER.registerSimpleItem("composite_armor_plate", new Item.Properties());
    /**
     * stacksTo(1) keeps each controller in its own stack.
     */
    public static final DeferredItem<WirelessControllerItem> WIRELESS_CONTROLLER =
            REGISTER.register("wireless_controller",
                    () -> new WirelessControllerItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<BlockItem> WIRELESS_SIGNAL_PROCESSOR =
            REGISTER.registerSimpleBlockItem(ModBlocks.WIRELESS_SIGNAL_PROCESSOR, new Item.Properties());
    public static final DeferredItem<BlockItem> STABILIZER_CONTROLLER =
            REGISTER.registerSimpleBlockItem(ModBlocks.STABILIZER_CONTROLLER, new Item.Properties());
    public static final DeferredItem<BlockItem> CONNECTED_DISPLAY =
            REGISTER.registerSimpleBlockItem(ModBlocks.CONNECTED_DISPLAY, new Item.Properties());
    public static final DeferredItem<BlockItem> CONNECTED_DISPLAY_CONSOLE =
            REGISTER.registerSimpleBlockItem(ModBlocks.CONNECTED_DISPLAY_CONSOLE, new Item.Properties());
    public static final DeferredItem<BlockItem> IFF_TRANSPONDER =
            REGISTER.registerSimpleBlockItem(ModBlocks.IFF_TRANSPONDER, new Item.Properties());
    public static final DeferredItem<BlockItem> GAS_TURBINE =
            REGISTER.registerSimpleBlockItem(ModBlocks.GAS_TURBINE, new Item.Properties());
    public static final DeferredItem<BlockItem> TIGER_I_ENGINE =
            REGISTER.registerSimpleBlockItem(ModBlocks.TIGER_I_ENGINE, new Item.Properties());
    public static final DeferredItem<BlockItem> ZTZ99A_DIESEL_ENGINE =
            REGISTER.registerSimpleBlockItem(ModBlocks.ZTZ99A_DIESEL_ENGINE, new Item.Properties());
    public static final DeferredItem<BlockItem> MZ_LOADER =
            REGISTER.registerSimpleBlockItem(ModBlocks.MZ_LOADER, new Item.Properties());
    public static final DeferredItem<BlockItem> TYPE_10_LOADER =
            REGISTER.registerSimpleBlockItem(ModBlocks.TYPE_10_LOADER, new Item.Properties());
    public static final DeferredItem<BlockItem> AZ_LOADER =
            REGISTER.registerSimpleBlockItem(ModBlocks.AZ_LOADER, new Item.Properties());
    /**
     * Stacks cap at 16 instead of the default 64.
     */
    public static final DeferredItem<BlockItem> DF_26_BALLISTIC_MISSILE =
            REGISTER.registerSimpleBlockItem(
                    ModBlocks.DF_26_BALLISTIC_MISSILE,
                    new Item.Properties().stacksTo(16)
            );
    /**
     * The block holder is read inside the supplier, so it is resolved during item registration,
     * after blocks exist. Calling ModBlocks.FOLDING_MAGAZINE.get() while this class loads would
     * fail, because the block would not be registered yet.
     */
    public static final DeferredItem<FoldingMagazineItem> FOLDING_MAGAZINE =
            REGISTER.register("folding_magazine", () -> new FoldingMagazineItem(
                    ModBlocks.FOLDING_MAGAZINE.get(), new Item.Properties()));

    private ModItems() {
    }
}
