/*
 * Entry point that NeoForge constructs with the mod event bus and the mod container. The
 * constructor attaches content registers to the mod bus, adds game-bus listeners and Sable physics
 * callbacks, and registers the config specs. Client-only hooks run only on a physical client, and
 * each optional integration runs only when the mods it needs are loaded. Legacy aliases are added
 * to each register before that register is attached to the bus. Compat work that must wait for
 * common setup is queued from commonSetup instead of running in the constructor.
 */
package com.ralnevan.stabilizedturret;

import com.ralnevan.stabilizedturret.client.BearingHeadClientModels;
import com.ralnevan.stabilizedturret.client.ClientScopeConfig;
import com.ralnevan.stabilizedturret.client.ClientVisualConfig;
import com.ralnevan.stabilizedturret.client.FireControlConfigMenu;
import com.ralnevan.stabilizedturret.client.RadarKeyHandler;
import com.ralnevan.stabilizedturret.client.TigerISoundConfig;
import com.ralnevan.stabilizedturret.client.Ztz99aDieselSoundConfig;
import com.ralnevan.stabilizedturret.client.remote.WirelessControllerClient;
import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoCannonCompat;
import com.ralnevan.stabilizedturret.compat.schematic.FireControlBlueprintCompat;
import com.ralnevan.stabilizedturret.compat.touhoumaid.MaidLoadingSableCollisionProtection;
import com.ralnevan.stabilizedturret.compat.touhoumaid.MaidLoadingSeatPersistence;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.ralnevan.stabilizedturret.config.AircraftHitEffectConfig;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.armor.ArmorRepair;
import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.LegacyNestedBearingConstraintFollower;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.controller.CannonProjectileInheritanceHandler;
import com.ralnevan.stabilizedturret.content.missile.client.BallisticMissileWingRenderer;
import com.ralnevan.stabilizedturret.content.missile.client.ClientMissileConfig;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyMenu;
import com.ralnevan.stabilizedturret.network.ModNetworking;
import com.ralnevan.stabilizedturret.registry.ModArmorUpgrades;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.ralnevan.stabilizedturret.registry.ModContraptionTypes;
import com.ralnevan.stabilizedturret.registry.ModCreativeTabs;
import com.ralnevan.stabilizedturret.registry.ModItems;
import com.ralnevan.stabilizedturret.registry.ModSounds;
import com.ralnevan.stabilizedturret.registry.PolyArmorMenus;
import com.ralnevan.stabilizedturret.registry.RegistryMigration;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.platform.SableEventPlatform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(StabilizedTurret.MOD_ID)
public final class StabilizedTurret {
    public static final String MOD_ID = "create_fire_control";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StabilizedTurret(IEventBus modBus, ModContainer modContainer) {
        CustomBearings.register(modBus);
        // Each register gets its legacy aliases first, and its register(modBus) call follows
        // further down.
        RegistryMigration.addLegacyAliases(ModBlocks.REGISTER);
        RegistryMigration.addLegacyAliases(ModItems.REGISTER);
        RegistryMigration.addLegacyAliases(ModBlockEntities.REGISTER);
        RegistryMigration.addLegacyAliases(ModSounds.REGISTER);
        ModBlocks.REGISTER.register(modBus);
        ModItems.REGISTER.register(modBus);
        ModArmorUpgrades.register(modBus);
        ModBlockEntities.REGISTER.register(modBus);
        ModSounds.REGISTER.register(modBus);
        // LOWEST priority makes the armor repair handler run after every right-click listener at a
        // higher priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ArmorRepair::onRightClick);
        Copypoly.register(modBus);
        PolyArmorMenus.REGISTER.register(modBus);
        PolyMenu.bindMultiEditor(PolyArmorMenus::openGroup);
        // Checking the physical side keeps the client-only registration calls from running on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FireControlConfigMenu.register(modContainer);
            BearingHeadClientModels.register(modBus);
            RadarKeyHandler.register(modBus);
            WirelessControllerClient.register(modBus);
            // The missile wing renderer needs both a client and the mianbaos_modernwarfare mod.
            if (ModList.get().isLoaded("mianbaos_modernwarfare")) {
                BallisticMissileWingRenderer.register(modBus);
            }
        }
        if (ModList.get().isLoaded("cbcmodernwarfare")) ModCbcContent.register(modBus);
        // The contraption types need both cannon mods, and their aliases are added only in that
        // case, just before the register is attached.
        if (ModList.get().isLoaded("createbigcannons") && ModList.get().isLoaded("mianbaos_modernwarfare")) {
            RegistryMigration.addLegacyAliases(ModContraptionTypes.REGISTER);
            ModContraptionTypes.REGISTER.register(modBus);
        }
        RegistryMigration.addLegacyAliases(ModCreativeTabs.REGISTER);
        ModCreativeTabs.REGISTER.register(modBus);
        modBus.addListener(ModNetworking::register);
        modBus.addListener(this::commonSetup);
        // This spec uses the default client config file name, and the specs after it pass explicit
        // names so they do not share that file.
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientScopeConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientVisualConfig.SPEC, "create_fire_control-visuals-client.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, AircraftHitEffectConfig.SPEC, "create_fire_control-effects-client.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, TigerISoundConfig.SPEC, "create_fire_control-tiger-i-sound.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, Ztz99aDieselSoundConfig.SPEC, "create_fire_control-ztz99a-sound.toml");
        FireControlSettings.register(modBus, modContainer);
        ClientMissileConfig.register(modContainer);
        // Game-bus listeners for server ticks, server stop, and projectile entity join, tick and
        // leave.
        NeoForge.EVENT_BUS.addListener(BearingStabilizer::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(BearingStabilizer::onServerStopping);
        NeoForge.EVENT_BUS.addListener(CannonProjectileInheritanceHandler::onEntityJoin);
        // LOWEST priority lets other pre-tick listeners act on a projectile before the inheritance
        // handler sees it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CannonProjectileInheritanceHandler::onEntityTickPre);
        NeoForge.EVENT_BUS.addListener(CannonProjectileInheritanceHandler::onEntityLeave);
        // Maid listeners are registered only when touhou_little_maid is loaded.
        if (ModList.get().isLoaded("touhou_little_maid")) {
            NeoForge.EVENT_BUS.addListener(MaidLoadingSableCollisionProtection::onIncomingDamage);
            NeoForge.EVENT_BUS.addListener(MaidLoadingSeatPersistence::onServerStopping);
        }
        SableEventPlatform.INSTANCE.onPhysicsTick(BearingStabilizer::maintainPhysicalProperties);
        SableEventPlatform.INSTANCE.onSubLevelContainerReady(BearingStabilizer::onSubLevelContainerReady);
        // The post-physics callback ignores the time step and passes only the physics system on.
        SableEventPlatform.INSTANCE.onPostPhysicsTick((physicsSystem, timeStep) ->
                LegacyNestedBearingConstraintFollower.enforceWorldLocks(physicsSystem));
    }

    /**
     * enqueueWork defers each compat call until the parallel part of common setup is done, and
     * each call runs only when every mod it needs is loaded.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        if (ModList.get().isLoaded("sable_schematic_api")) {
            event.enqueueWork(FireControlBlueprintCompat::register);
        }
        if (ModList.get().isLoaded("cbcmodernwarfare") && ModList.get().isLoaded("yuushya_modelling")) {
            event.enqueueWork(YuushyaCannonCompat::initialize);
        }
        if (ModList.get().isLoaded("createbigcannons") && ModList.get().isLoaded("mianbaos_modernwarfare")) {
            event.enqueueWork(MianbaoCannonCompat::registerMovementBehaviours);
        }
    }
}
