/*
 * Decides, for each mixin in this package, whether the Mixin framework should apply it. The
 * decision rests on which mods are in the loading mod list and on the shape of their class files.
 * onLoad runs first and fills the boolean fields from reflective mod-list lookups and from ASM
 * scans of class files read as resources. shouldApplyMixin then matches the mixin name against a
 * fixed sequence of rules and returns the first decision that matches, with some rules scanning
 * further classes on demand. Any lookup or parse failure counts as absent, so the dependent mixin
 * is skipped, and the remaining IMixinConfigPlugin callbacks do nothing.
 */
package com.ralnevan.stabilizedturret.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class StabilizedTurretMixinPlugin implements IMixinConfigPlugin {
    /**
     * Class scanned by readCallbackSignatureMask for the parameter count of its sable$onCollision
     * method, which decides between NEW_BRIDGE and LEGACY_BRIDGE.
     */
    private static final String CBC_CALLBACK = "rbasamoyai.createbigcannons.compat.sable.ShellSubLevelImpactCallback";
    private static final String NEW_BRIDGE = "com.ralnevan.stabilizedturret.mixin.CbcSableCollisionCallbackMixin";
    private static final String LEGACY_BRIDGE = "com.ralnevan.stabilizedturret.mixin.CbcSableLegacyCollisionCallbackMixin";
    private static final String OPTIONS_SET_CAMERA_TYPE_MIXIN = "com.ralnevan.stabilizedturret.mixin.client.OptionsSetCameraTypeMixin";
    private static final String SHOULDER_SURFING_PERSPECTIVE_MIXIN = "com.ralnevan.stabilizedturret.mixin.client.ShoulderSurfingPerspectiveMixin";
    private static final String CONTROL_PITCH_COMPAT_MIXIN = "com.ralnevan.stabilizedturret.mixin.ControlPitchContraptionCompatMixin";
    private static final String CONTROL_PITCH_RECOIL_MIXIN = "com.ralnevan.stabilizedturret.mixin.ControlPitchContraptionRecoilMixin";
    private static final String CBC_PARTIAL_BLOCK_DAMAGE_MANAGER = "rbasamoyai.createbigcannons.base.PartialBlockDamageManager";
    private static final String CBC_PARTIAL_BLOCK_DAMAGE_INT_COMPAT_MIXIN = "com.ralnevan.stabilizedturret.mixin.CbcPartialBlockDamageIntCompatMixin";
    /**
     * The float and int descriptors differ only in the second parameter (F versus I); onLoad
     * requires the float form present and the int form absent before enabling the int bridge
     * mixin.
     */
    private static final String CBC_PARTIAL_BLOCK_DAMAGE_FLOAT_DESCRIPTOR =
            "(Lnet/minecraft/core/BlockPos;FLnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;)Z";
    private static final String CBC_PARTIAL_BLOCK_DAMAGE_INT_DESCRIPTOR =
            "(Lnet/minecraft/core/BlockPos;ILnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;)Z";
    private static final String CBC_MW_LOADER_MIXIN = "com.ralnevan.stabilizedturret.mixin.MountedMediumCannonLoaderMixin";
    private static final String CBC_MW_ROTARY_CANNON_MIXIN = "com.ralnevan.stabilizedturret.mixin.CbcModernWarfareRotaryCannonMixin";
    private static final String CBC_PROJECTILE_MZ_DETONATION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.CbcProjectileMzLoaderDetonationMixin";
    private static final String TERMINAL_BALLISTICS_MZ_DETONATION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.TerminalBallisticsMzLoaderDetonationMixin";
    private static final String TERMINAL_BALLISTICS_IMPACT_SERVICE =
            "com.cbc_terminal_ballistics.ballistics.TBImpactService";
    private static final String CBC_SCREEN_SHAKE_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.CbcScreenShakeHandlerMixin";
    private static final String CBC_APFSDS_TRAIL_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.CbcModernWarfareApfsdsTrailMixin";
    private static final String CBC_APFSDS_SYNC_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.ApfsdsServerEntityMixin";
    private static final String CBC_APFSDS_CLIENT_SYNC_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.ApfsdsPreciseMotionMixin";
    private static final String SIMULATED_COASTERS_EARLY_CHUNK_LOAD_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.SimulatedCoastersEarlyChunkLoadMixin";
    private static final String GAS_TURBINE_DESTROY_PROTECTION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.GasTurbineDestroyProtectionMixin";
    private static final String SIMULATED_COASTERS_KINETIC_CONFLICT_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.SimulatedCoastersKineticConflictMixin";
    private static final String SIMULATED_COASTERS_KINETIC_CONFLICT_HANDLER =
            "dev.silvergold.simulatedcoasters.track.chainlift.ChainLiftKineticConflict";
    /**
     * Full descriptor, return type included, that redirectDestroyAwayFromAnchor must match exactly
     * for the kinetic conflict hook to count as available.
     */
    private static final String KINETIC_CONFLICT_HANDLER_DESCRIPTOR =
            "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Z)Z";
    private static final String SHOULDER_SURFING_MOD_ID = "shouldersurfing";
    private static final String SHOULDER_SURFING_AERO_MOD_ID = "shouldersurfingaero";
    private static final String CBC_AT_MOD_ID = "cbc_at";
    private static final String MIANBAO_MOD_ID = "mianbaos_modernwarfare";
    /**
     * Used by the trail-related rules in shouldApplyMixin and by hasLegacyCruiseExhaustWindow,
     * which requires it both on the scanned execute method and on the smoke procedure call inside
     * it.
     */
    static final String MIANBAO_CRUISE_TRAIL_DESCRIPTOR =
            "(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V";
    static final String MIANBAO_CRUISE_SMOKE_OWNER =
            "net/mcreator/myfirstmod/procedures/RocketmissiletrailsmokeProcedure";
    private static final String MIANBAO_EXHAUST_API_OWNER =
            "net/mcreator/myfirstmod/api/MissileExhaustApi";
    private static final String MIANBAO_CRUISE_EXPLOSION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoCruiseExplosionProcedureMixin";
    private static final String MIANBAO_BALLISTIC_DETONATION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoBallisticMissileDetonationMixin";
    private static final String MIANBAO_BALLISTIC_REMOTE_VISUAL_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoBallisticMissileRemoteVisualMixin";
    private static final String MIANBAO_ROCKET_EXPLOSION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoRocketExplosionProcedureMixin";
    private static final String MIANBAO_CANNON_BLOCK_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoCannonBlockMixin";
    private static final String MIANBAO_AUTOCANNON_EXPLOSION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoAutocannonExplosionProcedureMixin";
    private static final String MIANBAO_COUNTERMEASURE_TRAIL_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoCountermeasureTrailProcedureMixin";
    private static final String MIANBAO_COUNTERMEASURE_TRAIL_PROCEDURE =
            "net.mcreator.myfirstmod.procedures.CountermeasureTtrailProcedure";
    private static final String MIANBAO_REMOTE_WEAPON_STATION_PITCH_LIMIT_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoRemoteWeaponStationPitchLimitMixin";
    private static final String MIANBAO_REMOTE_WEAPON_STATION_SESSION_AIM_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.MianbaoRemoteWeaponStationSessionAimMixin";
    private static final String MIANBAO_CLIENT_CONTRAPTION_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.MianbaoClientContraptionMixin";
    /**
     * Matched by exact full name; each member applies only when both mianbaoLoaded and
     * createBigCannonsLoaded are true.
     */
    private static final Set<String> MOUNTED_HEAVY_MACHINE_GUN_MIXINS = Set.of(
            "com.ralnevan.stabilizedturret.mixin.CannonCarriageMountedHeavyMachineGunMixin",
            "com.ralnevan.stabilizedturret.mixin.ContraptionMountedHeavyMachineGunDropMixin",
            "com.ralnevan.stabilizedturret.mixin.MountedHeavyMachineGunContraptionMixin",
            "com.ralnevan.stabilizedturret.mixin.PitchOrientedContraptionMountedHeavyMachineGunMixin",
            "com.ralnevan.stabilizedturret.mixin.client.MountedHeavyMachineGunRendererMixin");
    private static final String MIANBAO_BALLISTIC_RENDERER_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.MianbaoBallisticMissileRendererMixin";
    private static final String MIANBAO_REMOTE_WEAPON_STATION_CLIENT_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.MianbaoRemoteWeaponStationRemoteClientMixin";
    private static final String POD_RENDERER_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.ElectroOpticalPodRendererMixin";
    /**
     * Prefix rules gate any mixin whose simple name starts with Yuushya in the common or client
     * package, except the quad snapshot mixin, which shouldApplyMixin matches earlier by exact
     * name.
     */
    private static final String YUUSHYA_MIXIN_PREFIX = "com.ralnevan.stabilizedturret.mixin.Yuushya";
    private static final String YUUSHYA_CLIENT_MIXIN_PREFIX = "com.ralnevan.stabilizedturret.mixin.client.Yuushya";
    private static final String YUUSHYA_SHOW_BLOCK_QUAD_SNAPSHOT_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.YuushyaShowBlockQuadSnapshotMixin";
    private static final String MOUSE_FLIGHT_HUD_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.MouseFlightHudMixin";
    private static final String DUPLICATE_CLIENT_EXTENSIONS_MIXIN =
            "com.ralnevan.stabilizedturret.mixin.client.DuplicateClientExtensionsMixin";
    /**
     * Bits 1 and 2 of the callback mask; every flag stays false until onLoad runs and is only read
     * afterwards by shouldApplyMixin.
     */
    private boolean hasThreeArgumentCallback;
    private boolean hasFourArgumentCallback;
    private boolean shoulderSurfingLoaded;
    private boolean cbcAtLoaded;
    private boolean mianbaoLoaded;
    private boolean createBigCannonsLoaded;
    private boolean cbcModernWarfareLoaded;
    private boolean terminalBallisticsLoaded;
    /**
     * True only when the terminal ballistics mod is loaded and its impact service declares
     * syncImpactOutcome with this exact descriptor; it selects which ricochet mixins apply.
     */
    private boolean terminalBallisticsOutcomeSyncAvailable;
    private boolean terminalBallisticsMzHookAvailable;
    private boolean yuushyaModellingLoaded;
    private boolean qModelingLoaded;
    private boolean simulatedCoastersLoaded;
    /**
     * True only when the coasters mod is loaded and its conflict class declares
     * redirectDestroyAwayFromAnchor with KINETIC_CONFLICT_HANDLER_DESCRIPTOR; it switches between
     * the gas turbine mixin and the kinetic conflict mixin.
     */
    private boolean simulatedCoastersKineticConflictHookAvailable;
    private boolean needsCbcPartialBlockDamageIntBridge;
    private boolean createFlightControlLoaded;
    private boolean azimuthLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        // Example: a callback class declaring only a three-parameter sable$onCollision gives mask
        // 1, so only the three-argument flag is set; declaring both overloads gives 3, which later
        // disables both bridge mixins.
        int mask = readCallbackSignatureMask();
        hasThreeArgumentCallback = (mask & 1) != 0;
        hasFourArgumentCallback = (mask & 2) != 0;
        // Either mod id counts, so the perspective mixin applies when one or both are present.
        shoulderSurfingLoaded = isModLoaded(SHOULDER_SURFING_MOD_ID) || isModLoaded(SHOULDER_SURFING_AERO_MOD_ID);
        cbcAtLoaded = isModLoaded(CBC_AT_MOD_ID);
        mianbaoLoaded = isModLoaded(MIANBAO_MOD_ID);
        createBigCannonsLoaded = isModLoaded("createbigcannons");
        cbcModernWarfareLoaded = isModLoaded("cbcmodernwarfare");
        terminalBallisticsLoaded = isModLoaded("cbc_terminal_ballistics");
        // The && short-circuits, so the impact service class file is scanned only when the mod is
        // loaded.
        terminalBallisticsOutcomeSyncAvailable = terminalBallisticsLoaded && hasMethod(TERMINAL_BALLISTICS_IMPACT_SERVICE,
                "syncImpactOutcome",
                "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/Entity;"
                        + "Ljava/lang/String;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;"
                        + "ZLnet/minecraft/core/BlockPos;)V");
        // Name-only check: any overload of triggerExplosiveBlockHit counts.
        terminalBallisticsMzHookAvailable = terminalBallisticsLoaded
                && hasMethod(TERMINAL_BALLISTICS_IMPACT_SERVICE, "triggerExplosiveBlockHit");
        // Example: damageBlock(BlockPos, float, BlockState, Level) present and the int overload
        // absent gives true; if both overloads exist, or the float one is missing, the int bridge
        // stays off.
        needsCbcPartialBlockDamageIntBridge = cbcAtLoaded && createBigCannonsLoaded
                && hasMethod(CBC_PARTIAL_BLOCK_DAMAGE_MANAGER, "damageBlock",
                CBC_PARTIAL_BLOCK_DAMAGE_FLOAT_DESCRIPTOR)
                && !hasMethod(CBC_PARTIAL_BLOCK_DAMAGE_MANAGER, "damageBlock",
                CBC_PARTIAL_BLOCK_DAMAGE_INT_DESCRIPTOR);
        yuushyaModellingLoaded = isModLoaded("yuushya_modelling");
        qModelingLoaded = isModLoaded("qmodeling");
        simulatedCoastersLoaded = isModLoaded("simulatedcoasters");
        simulatedCoastersKineticConflictHookAvailable = simulatedCoastersLoaded
                && hasMethod(SIMULATED_COASTERS_KINETIC_CONFLICT_HANDLER, "redirectDestroyAwayFromAnchor",
                KINETIC_CONFLICT_HANDLER_DESCRIPTOR);
        createFlightControlLoaded = isModLoaded("create_flight_control");
        azimuthLoaded = isModLoaded("azimuth");
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName.endsWith(".FtbUltimineArmorRepairMixin")) {
            // Called per mixin rather than cached in onLoad, so the mod list and the target class
            // file are consulted each time this mixin is considered.
            return isModLoaded("ftbultimine") && hasMethod(targetClassName, "dispatchRightClick",
                    "(Ldev/ftb/mods/ftbultimine/api/shape/ShapeContext;Lnet/minecraft/world/InteractionHand;"
                            + "Ldev/ftb/mods/ftbultimine/FTBUltiminePlayerData;)I");
        }
        // The ricochet rules split on sync availability. When syncImpactOutcome exists, the legacy
        // and client mixins apply; otherwise, with the mod loaded, only the common-package mixin
        // applies. The suffixes differ by package segment, so none matches another.
        if (mixinClassName.endsWith(".PolyArmorTerminalLegacyRicochetMixin")
                || mixinClassName.endsWith(".client.PolyArmorTerminalRicochetMixin")) {
            return terminalBallisticsOutcomeSyncAvailable;
        }
        if (mixinClassName.endsWith(".mixin.PolyArmorTerminalRicochetMixin")) {
            return terminalBallisticsLoaded && !terminalBallisticsOutcomeSyncAvailable;
        }
        if (mixinClassName.endsWith(".TerminalArmorInspectionOverlayMixin")
                || mixinClassName.endsWith(".EquivalentArmorTerminalInspectorMixin")
                || mixinClassName.endsWith(".PolyArmorTerminalImpactMixin")
                || mixinClassName.endsWith(".PolyArmorTerminalInspectionMixin")
                || mixinClassName.endsWith(".PolyArmorTerminalIntegrityMixin")) {
            return terminalBallisticsLoaded;
        }
        if (mixinClassName.endsWith(".EquivalentArmorNativeRicochetMixin")) {
            // The target decides the gate: a target name starting with riftyboi. needs
            // cbcModernWarfareLoaded, and any other target needs createBigCannonsLoaded.
            return targetClassName.startsWith("riftyboi.") ? cbcModernWarfareLoaded : createBigCannonsLoaded;
        }
        if (mixinClassName.endsWith(".EquivalentArmorInspectionMixin")
                || mixinClassName.endsWith(".EquivalentArmorProjectileMixin")
                || mixinClassName.endsWith(".EquivalentArmorBlockStateMixin")
                || mixinClassName.endsWith(".PolyArmorPropertiesMixin")
                || mixinClassName.endsWith(".PolyArmorProjectileAccessor")
                || mixinClassName.endsWith(".PolyArmorExplosionQueueMixin")
                || mixinClassName.endsWith(".PolyArmorSurfaceNormalMixin")
                || mixinClassName.endsWith(".PolyArmorCannonCollisionMixin")
                || mixinClassName.endsWith(".PolyArmorCannonImpactMixin")
                || mixinClassName.endsWith(".PolyArmorCommonImpactMixin")
                || mixinClassName.endsWith(".PolyArmorLevelImpactMixin")) {
            return createBigCannonsLoaded;
        }
        if (mixinClassName.endsWith(".PolyArmorNativeImpactMixin")) {
            return cbcModernWarfareLoaded;
        }
        if (mixinClassName.endsWith(".VirtualScopeColorwheelEmbeddingMixin")) {
            return isModLoaded("colorwheel");
        }
        // Prefix match covers every client mixin whose simple name begins with QModeling.
        if (mixinClassName.startsWith("com.ralnevan.stabilizedturret.mixin.client.QModeling")) {
            return qModelingLoaded;
        }
        if (mixinClassName.endsWith(".MianbaoGuidedMissileLifetimeMixin")) {
            // Only methods declared in the target's own class file are seen, so the mixin is
            // skipped when tick()V is not declared there, even with the mod loaded.
            return mianbaoLoaded && hasMethod(targetClassName, "tick", "()V");
        }
        if (mixinClassName.endsWith(".MianbaoOrdinaryAaInventoryMixin")) {
            return mianbaoLoaded && hasMethod(targetClassName, "execute",
                    "(Lnet/minecraft/world/item/ItemStack;D)Z");
        }
        if (mixinClassName.endsWith(".MianbaoCruiseExhaustWindowMixin")) {
            // Needs the exact instruction layout checked by hasLegacyCruiseExhaustWindow, not just
            // the presence of the method.
            return mianbaoLoaded && hasLegacyCruiseExhaustWindow(targetClassName);
        }
        if (mixinClassName.endsWith(".MianbaoOrdinaryAaTrailMixin")
                || mixinClassName.endsWith(".MianbaoConfigurableEngineMixin")
                || mixinClassName.endsWith(".MianbaoConfigurableImmediateBoostMixin")
                || mixinClassName.endsWith(".MianbaoConfigurableDelayedBoostMixin")
                || mixinClassName.endsWith(".MianbaoAirToAirTrailTimingMixin")
                || mixinClassName.endsWith(".MianbaoAirToAirEngineSoundMixin")) {
            // These six mixins share one gate: the target must declare execute with the trail
            // descriptor.
            return mianbaoLoaded && hasMethod(targetClassName, "execute", MIANBAO_CRUISE_TRAIL_DESCRIPTOR);
        }
        if (mixinClassName.endsWith(".MianbaoConfigurableAt7BoostMixin")) {
            return mianbaoLoaded && hasMethod(targetClassName, "execute",
                    "(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;"
                            + "Lnet/minecraft/world/entity/Entity;)V");
        }
        if (mixinClassName.endsWith(".MianbaoBombRackSignalMixin")
                || mixinClassName.endsWith(".MianbaoBlockDamageCommandMixin")
                || mixinClassName.endsWith(".MianbaoEarthPenetratorBlockDamageMixin")) {
            return mianbaoLoaded;
        }
        // These suffixes have no leading dot, so any mixin name ending with them matches.
        if (mixinClassName.endsWith("WirelessProcessorChannelsMixin")
                || mixinClassName.endsWith("ControllerWireSelectionAccessor")) {
            return isModLoaded("drivebywire");
        }
        if ("com.ralnevan.stabilizedturret.mixin.MianbaoNativeStationGunfireMixin".equals(mixinClassName)
                || "com.ralnevan.stabilizedturret.mixin.MianbaoNativeMountedGunfireMixin".equals(mixinClassName)) {
            // Station gunfire looks for tick and mounted gunfire for execute; with no descriptor
            // given, any overload of that name qualifies.
            String handlerMethod = mixinClassName.endsWith("StationGunfireMixin") ? "tick" : "execute";
            return mianbaoLoaded && hasMethod(targetClassName, handlerMethod);
        }
        if (MOUNTED_HEAVY_MACHINE_GUN_MIXINS.contains(mixinClassName)) {
            return mianbaoLoaded && createBigCannonsLoaded;
        }
        if ("com.ralnevan.stabilizedturret.mixin.MianbaoLowAltitudeGuidanceMixin".equals(mixinClassName)) {
            // Same descriptor text as MIANBAO_CRUISE_TRAIL_DESCRIPTOR, written out inline.
            return mianbaoLoaded && hasMethod(targetClassName, "execute",
                    "(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V");
        }
        // The two bridges exclude each other: each needs its own signature and the absence of the
        // other, so a callback class with both signatures or neither gets no bridge.
        if (NEW_BRIDGE.equals(mixinClassName)) {
            return hasThreeArgumentCallback && !hasFourArgumentCallback;
        }
        if (LEGACY_BRIDGE.equals(mixinClassName)) {
            return hasFourArgumentCallback && !hasThreeArgumentCallback;
        }
        // Applies regardless of which mods are loaded.
        if (OPTIONS_SET_CAMERA_TYPE_MIXIN.equals(mixinClassName)) {
            return true;
        }
        if (SHOULDER_SURFING_PERSPECTIVE_MIXIN.equals(mixinClassName)) {
            return shoulderSurfingLoaded;
        }
        if (CONTROL_PITCH_COMPAT_MIXIN.equals(mixinClassName)) {
            return cbcAtLoaded;
        }
        if (CONTROL_PITCH_RECOIL_MIXIN.equals(mixinClassName)) {
            return createBigCannonsLoaded;
        }
        if (CBC_PARTIAL_BLOCK_DAMAGE_INT_COMPAT_MIXIN.equals(mixinClassName)) {
            return needsCbcPartialBlockDamageIntBridge;
        }
        if (CBC_SCREEN_SHAKE_MIXIN.equals(mixinClassName)) {
            return createBigCannonsLoaded;
        }
        if (mixinClassName.endsWith(".CbcFpsOptimizerParticleMixin")) {
            // Requires both mods plus allowParticle with this exact descriptor on the optimizer
            // controller class.
            return createBigCannonsLoaded && isModLoaded("createfpsoptimizer")
                    && hasMethod("dev.noxora.createfpsoptimizer.OptimizationController", "allowParticle",
                    "(Lnet/minecraft/core/particles/ParticleOptions;DDD)Z");
        }
        if (CBC_PROJECTILE_MZ_DETONATION_MIXIN.equals(mixinClassName)
                || mixinClassName.endsWith(".ManagedCannonLaunchMixin")
                || mixinClassName.endsWith(".ManagedCannonTickMixin")) {
            return createBigCannonsLoaded;
        }
        if (TERMINAL_BALLISTICS_MZ_DETONATION_MIXIN.equals(mixinClassName)) {
            return terminalBallisticsMzHookAvailable;
        }
        if (CBC_MW_ROTARY_CANNON_MIXIN.equals(mixinClassName)) {
            return cbcModernWarfareLoaded;
        }
        if (CBC_MW_LOADER_MIXIN.equals(mixinClassName)) {
            return cbcModernWarfareLoaded;
        }
        // The three APFSDS mixins share one gate.
        if (CBC_APFSDS_SYNC_MIXIN.equals(mixinClassName)
                || CBC_APFSDS_CLIENT_SYNC_MIXIN.equals(mixinClassName)
                || CBC_APFSDS_TRAIL_MIXIN.equals(mixinClassName)) {
            return cbcModernWarfareLoaded;
        }
        if (POD_RENDERER_MIXIN.equals(mixinClassName)) {
            return mianbaoLoaded;
        }
        if (MIANBAO_REMOTE_WEAPON_STATION_CLIENT_MIXIN.equals(mixinClassName)) {
            return mianbaoLoaded;
        }
        if (MIANBAO_BALLISTIC_RENDERER_MIXIN.equals(mixinClassName)) {
            return mianbaoLoaded;
        }
        if (MIANBAO_CRUISE_EXPLOSION_MIXIN.equals(mixinClassName)
                || MIANBAO_BALLISTIC_DETONATION_MIXIN.equals(mixinClassName)
                || MIANBAO_BALLISTIC_REMOTE_VISUAL_MIXIN.equals(mixinClassName)
                || MIANBAO_ROCKET_EXPLOSION_MIXIN.equals(mixinClassName)
                || MIANBAO_AUTOCANNON_EXPLOSION_MIXIN.equals(mixinClassName)
                || MIANBAO_REMOTE_WEAPON_STATION_SESSION_AIM_MIXIN.equals(mixinClassName)
                || MIANBAO_REMOTE_WEAPON_STATION_PITCH_LIMIT_MIXIN.equals(mixinClassName)) {
            return mianbaoLoaded;
        }
        if (MIANBAO_COUNTERMEASURE_TRAIL_MIXIN.equals(mixinClassName)) {
            // Checks that execute exists on the fixed procedure class, not on the target, and
            // accepts any overload.
            return mianbaoLoaded && hasMethod(MIANBAO_COUNTERMEASURE_TRAIL_PROCEDURE, "execute");
        }
        if (MIANBAO_CANNON_BLOCK_MIXIN.equals(mixinClassName)
                || MIANBAO_CLIENT_CONTRAPTION_MIXIN.equals(mixinClassName)) {
            return mianbaoLoaded && createBigCannonsLoaded;
        }
        if (SIMULATED_COASTERS_EARLY_CHUNK_LOAD_MIXIN.equals(mixinClassName)) {
            return simulatedCoastersLoaded;
        }
        if (GAS_TURBINE_DESTROY_PROTECTION_MIXIN.equals(mixinClassName)) {
            // Only needed when Simulated Coasters does not provide its own kinetic conflict handler.
            return !simulatedCoastersKineticConflictHookAvailable;
        }
        // Exact complement of the gas turbine rule above, so exactly one of the two applies.
        if (SIMULATED_COASTERS_KINETIC_CONFLICT_MIXIN.equals(mixinClassName)) {
            return simulatedCoastersKineticConflictHookAvailable;
        }
        if (MOUSE_FLIGHT_HUD_MIXIN.equals(mixinClassName)) {
            return createFlightControlLoaded;
        }
        if (DUPLICATE_CLIENT_EXTENSIONS_MIXIN.equals(mixinClassName)) {
            return azimuthLoaded;
        }
        // Must precede the Yuushya prefix rule: this name also starts with the client prefix and
        // would otherwise also require cbcModernWarfareLoaded.
        if (YUUSHYA_SHOW_BLOCK_QUAD_SNAPSHOT_MIXIN.equals(mixinClassName)) {
            return yuushyaModellingLoaded;
        }
        if (mixinClassName.startsWith(YUUSHYA_MIXIN_PREFIX)
                || mixinClassName.startsWith(YUUSHYA_CLIENT_MIXIN_PREFIX)) {
            return cbcModernWarfareLoaded && yuushyaModellingLoaded;
        }
        // Any mixin not named by a rule above applies unconditionally.
        return true;
    }

    /**
     * Looks the id up through FMLLoader.getLoadingModList().getModFileById via reflection, and a
     * non-null mod file means present. Any throwable, including a missing loader class or method,
     * yields false. Nothing is cached, so repeated calls repeat the lookup.
     */
    private static boolean isModLoaded(String modId) {
        try {
            Class<?> modListClass = Class.forName("net.neoforged.fml.loading.FMLLoader");
            Method getModList = modListClass.getMethod("getLoadingModList");
            Object modList = getModList.invoke(null);
            Method getModFileById = modList.getClass().getMethod("getModFileById", String.class);
            Object modFile = getModFileById.invoke(modList, modId);
            return modFile != null;
        } catch (Throwable ignored) {
            // Loader not reachable: treat the mod as absent.
            return false;
        }
    }

    /**
     * Sets bit 1 when the callback class declares a three-parameter sable$onCollision and bit 2
     * for a four-parameter one; other parameter counts add nothing, and a missing class file gives
     * 0.
     */
    private static int readCallbackSignatureMask() {
        try (InputStream stream = openClassResource(CBC_CALLBACK)) {
            if (stream == null) {
                return 0;
            }
            // One-element array so the anonymous visitor can update the result from inside.
            int[] mask = {0};
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    if ("sable$onCollision".equals(name)) {
                        // Type.getArgumentTypes counts declared parameters only, so a descriptor
                        // such as (Lx;Ly;Lz;)V yields 3 whatever the return type.
                        int argumentCount = Type.getArgumentTypes(descriptor).length;
                        if (argumentCount == 3) {
                            mask[0] |= 1;
                        } else if (argumentCount == 4) {
                            mask[0] |= 2;
                        }
                    }
                    // Returning null visits no method body; only the declaration is needed, in
                    // line with the SKIP_CODE flag.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return mask[0];
        } catch (IOException | RuntimeException | LinkageError ignored) {
            // An unreadable callback class counts as having neither signature.
            return 0;
        }
    }

    /**
     * Name-only variant: the null descriptor accepts any overload.
     */
    private static boolean hasMethod(String className, String methodName) {
        return hasMethod(className, methodName, null);
    }

    /**
     * Reports whether the named class declares a method with this name and, when given, this exact
     * descriptor. Only the class's own declarations are visited, so inherited methods do not
     * count. A missing class file or any read or parse failure gives false.
     */
    private static boolean hasMethod(String className, String methodName, String expectedDescriptor) {
        try (InputStream stream = openClassResource(className)) {
            if (stream == null) {
                return false;
            }
            boolean[] found = {false};
            new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    if (methodName.equals(name) && (expectedDescriptor == null
                            || expectedDescriptor.equals(descriptor))) {
                        found[0] = true;
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        } catch (IOException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reads the whole class with code and checks the execute method with the trail descriptor for
     * one layout. It needs exactly one 75.0 constant followed by DCMPG and IFGT, no
     * inPoweredWindow call, and a smoke procedure call placed before the branch target. Example:
     * LDC 75.0, DCMPG, IFGT L1, INVOKESTATIC smoke execute, L1 gives true. A second 75.0 constant,
     * or the smoke call before any such branch, gives false.
     */
    private static boolean hasLegacyCruiseExhaustWindow(String className) {
        try (InputStream stream = openClassResource(className)) {
            if (stream == null) {
                return false;
            }
            // Code is kept here, unlike in hasMethod, because the instruction list is inspected.
            ClassNode target = new ClassNode();
            new ClassReader(stream).accept(target, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            for (MethodNode method : target.methods) {
                if ("execute".equals(method.name)
                        && MIANBAO_CRUISE_TRAIL_DESCRIPTOR.equals(method.desc)) {
                    JumpInsnNode windowEnd = null;
                    for (AbstractInsnNode instruction : method.instructions) {
                        // Expect exactly one 75.0 comparison whose branch jumps past the smoke call;
                        // anything else, or an existing exhaust API call, is not the legacy layout.
                        if (instruction instanceof LdcInsnNode constant
                                && Double.valueOf(75.0D).equals(constant.cst)) {
                            // Only the immediately following nodes are checked, so any node
                            // between the constant, the compare and the branch rejects the method.
                            AbstractInsnNode compare = constant.getNext();
                            if (windowEnd != null || compare == null
                                    || compare.getOpcode() != Opcodes.DCMPG
                                    || !(compare.getNext() instanceof JumpInsnNode branch)
                                    || branch.getOpcode() != Opcodes.IFGT) {
                                return false;
                            }
                            // Remembering the branch makes any later 75.0 constant fail the
                            // windowEnd != null test.
                            windowEnd = branch;
                        } else if (instruction instanceof MethodInsnNode call
                                && call.getOpcode() == Opcodes.INVOKESTATIC) {
                            // An inPoweredWindow call seen before the smoke call means the method
                            // already uses the exhaust API, so the layout is rejected.
                            if (MIANBAO_EXHAUST_API_OWNER.equals(call.owner)
                                    && "inPoweredWindow".equals(call.name)) {
                                return false;
                            }
                            if (MIANBAO_CRUISE_SMOKE_OWNER.equals(call.owner)
                                    && "execute".equals(call.name)
                                    && MIANBAO_CRUISE_TRAIL_DESCRIPTOR.equals(call.desc)) {
                                // A branch label placed after the smoke call means the IFGT jump
                                // skips it; a label before the call, or no branch yet, gives
                                // false. The first matching smoke call decides the result.
                                return windowEnd != null
                                        && method.instructions.indexOf(windowEnd.label)
                                        > method.instructions.indexOf(call);
                            }
                        }
                    }
                }
            }
            // Also reached when no execute method with the descriptor exists, or when it contains
            // no smoke call.
            return false;
        } catch (IOException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Maps a dotted name to its resource path, for example a.b.C to a/b/C.class, on the thread
     * context class loader, and returns null when no such resource exists. Reading the bytes this
     * way does not load the class.
     */
    private static InputStream openClassResource(String className) {
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(
                className.replace('.', '/') + ".class");
    }

    @Override
    public String getRefMapperConfig() {
        // This plugin supplies no refmap.
        return null;
    }

    /**
     * The target sets play no part in any decision here.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    /**
     * The target class is left unchanged before and after each mixin is applied.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
    }
}
