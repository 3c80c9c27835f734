/*
 * Registers one creative-mode tab under the create_fire_control namespace and fills it each time
 * the tab's contents are built. The display callback adds the mod's own items in a fixed order. It
 * then checks the loaded mod list to decide whether the loader blocks and the cannon breech and
 * ammunition entries are added. Every item is read through its deferred holder inside a lambda, so
 * nothing is resolved until the tab is built. REGISTER must be attached to the mod event bus, or
 * MAIN is never registered.
 */
package com.ralnevan.stabilizedturret.registry;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "create_fire_control");

    /**
     * The icon supplier is a lambda, so the stabilizer controller holder is read only when the tab
     * draws its icon, after items are registered. The title is a translation key that is resolved
     * on the client.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            REGISTER.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.create_fire_control.main"))
                    .icon(() -> ModItems.STABILIZER_CONTROLLER.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The order of these accept calls is the order the entries appear in the
                        // tab.
                        output.accept(ModItems.WIRELESS_CONTROLLER.get());
                        output.accept(ModItems.WIRELESS_SIGNAL_PROCESSOR.get());
                        output.accept(ModItems.STABILIZER_CONTROLLER.get());
                        output.accept(CustomBearings.ITEM.get());
                        output.accept(ModItems.CONNECTED_DISPLAY.get());
                        output.accept(ModItems.CONNECTED_DISPLAY_CONSOLE.get());
                        output.accept(ModItems.IFF_TRANSPONDER.get());
                        output.accept(ModItems.GAS_TURBINE.get());
                        output.accept(ModItems.ZTZ99A_DIESEL_ENGINE.get());
                        output.accept(ModItems.TIGER_I_ENGINE.get());
                        output.accept(ModItems.DF_26_BALLISTIC_MISSILE.get());
                        output.accept(Copypoly.ITEM.get());
                        output.accept(ModItems.COMPOSITE_ARMOR_PLATE.get());
                        output.accept(ModItems.FOLDING_MAGAZINE.get());
                        // Because of the "or", loading cbcmodernwarfare counts as having the
                        // cannon mod even if createbigcannons is not reported. With only
                        // cbcmodernwarfare loaded, both flags are true and every entry is added.
                        // With only createbigcannons, the three loaders are added but the breech
                        // and ammunition entries are not. With neither, the callback returns right
                        // after the folding magazine.
                        boolean cbcModernWarfareLoaded = ModList.get().isLoaded("cbcmodernwarfare");
                        boolean cannonModLoaded = cbcModernWarfareLoaded
                                || ModList.get().isLoaded("createbigcannons");
                        if (!cannonModLoaded) {
                            return;
                        }
                        output.accept(ModItems.MZ_LOADER.get());
                        output.accept(ModItems.AZ_LOADER.get());
                        output.accept(ModItems.TYPE_10_LOADER.get());
                        if (cbcModernWarfareLoaded) {
                            output.accept(ModCbcContent.MEDIUM_CANNON_BREECH_ITEM.get());
                            output.accept(ModCbcContent.MZ_CANNON_BREECH_ITEM.get());
                            output.accept(ModCbcContent.AZ_CANNON_BREECH_ITEM.get());
                            output.accept(ModCbcContent.TYPE_10_CANNON_BREECH_ITEM.get());
                            // The cartridges are added as their item's default ItemStack rather
                            // than as the bare item; accept takes either form.
                            output.accept(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
                            output.accept(ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get());
                            output.accept(ModCbcContent.APFSDS_MEDIUM_CANNON_CASING.get());
                            output.accept(ModCbcContent.ANNIHILATION_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
                        }
                    })
                    .build());

    private ModCreativeTabs() {
    }
}
