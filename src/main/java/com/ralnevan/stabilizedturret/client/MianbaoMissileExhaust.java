/*
 * Bridges to an optional external missile exhaust API through method handles bound once at client
 * setup. bind finds the API class by name, resolves its required and optional static methods,
 * pushes the ribbon-smoke setting and, where supported, the smoke lifetime into it, and stores the
 * handles in an Access record. If the class is absent, access stays null. handles, ownsFlame and
 * ribbonEnabled decide per missile whether the external API draws smoke or flame, submit and
 * hasNativeSample forward per-frame data, and renderDf26Exhaust and requiredFarDistance serve the
 * renderer. Errors from external calls are rethrown as IllegalStateException.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "create_fire_control", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MianbaoMissileExhaust {
    /**
     * Null until the setup work has run, and stays null when the API class is missing or binding
     * failed. handles, ownsFlame, renderDf26Exhaust and requiredFarDistance check it first and
     * then report no support or zero distance.
     */
    private static Access access;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers bind to the main thread after parallel setup, so access is still null
        // during any earlier query.
        event.enqueueWork(() -> access = bind());
    }

    private static Access bind() {
        try {
            // A ClassNotFoundException here means the API is not present; it is caught below and
            // returns null without logging.
            Class<?> api = Class.forName("net.mcreator.myfirstmod.api.MissileExhaustApi");
            // The public lookup only sees public members of public classes, and a required method
            // that is missing ends in the logged Throwable branch.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // The method types must match exactly, because every later call uses invokeExact with
            // casts to these same signatures.
            MethodHandle ribbon = lookup.findStatic(api, "setRibbonSmokeEnabled",
                    MethodType.methodType(void.class, BooleanSupplier.class));
            MethodHandle submit = lookup.findStatic(
                    api,
                    "submit",
                    MethodType.methodType(boolean.class, Entity.class, UUID.class, Vec3.class, Vec3.class, Vec3.class, boolean.class));
            MethodHandle nativeSample = lookup.findStatic(api, "hasNativeSample",
                    MethodType.methodType(boolean.class, Entity.class));
            MethodHandle farDistance = lookup.findStatic(api, "requiredFarDistance",
                    MethodType.methodType(float.class));
            // Optional. When it stays null, handles accepts only straight-flame missiles.
            MethodHandle extendedSmoke = null;
            try {
                extendedSmoke = lookup.findStatic(api, "supportsExtendedRibbonSmoke",
                        MethodType.methodType(boolean.class, Entity.class));
            } catch (NoSuchMethodException ignored) {
            }
            // If the lifetime hook exists, submit is replaced by submitSized with the identical
            // signature, and sizingFlame makes ownsFlame true for every missile.
            boolean sizingFlame = false;
            try {
                MethodHandle lifetime = lookup.findStatic(api, "setRibbonSmokeLifetime",
                        MethodType.methodType(void.class, IntUnaryOperator.class));
                // The cast gives the method reference a target type and makes the call-site type
                // exactly (IntUnaryOperator)void, as invokeExact requires.
                lifetime.invokeExact((IntUnaryOperator) ClientVisualConfig::smokeLifetime);
                submit = lookup.findStatic(api, "submitSized", submit.type());
                sizingFlame = true;
            } catch (NoSuchMethodException ignored) {
            }
            // The supplier is read by the API whenever it asks, so later changes to the setting
            // take effect without rebinding.
            ribbon.invokeExact((BooleanSupplier) FireControlSettings::ribbonMissileSmoke);
            MethodHandle ballisticExhaust = null;
            try {
                // The renderer class is loaded through the API's own class loader without running
                // its static initializer. If it is absent, the optional nozzle handle stays null.
                Class<?> renderer = Class.forName(
                        "net.mcreator.myfirstmod.client.exhaust.MissileExhaustRenderer",
                        false,
                        api.getClassLoader());
                ballisticExhaust = lookup.findStatic(
                        renderer,
                        "ballisticExhaust",
                        MethodType.methodType(
                                void.class,
                                Entity.class,
                                PoseStack.class,
                                MultiBufferSource.class,
                                float.class,
                                boolean.class));
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
            return new Access(
                    submit,
                    nativeSample,
                    farDistance,
                    extendedSmoke,
                    ballisticExhaust,
                    sizingFlame);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (Throwable throwable) {
            StabilizedTurret.LOGGER.warn("Mianbao missile exhaust API could not be bound", throwable);
            return null;
        }
    }

    /**
     * Checks in this order: unbound API gives false, an air-to-air missile gives true, and
     * otherwise the optional per-entity query decides.
     */
    static boolean handles(Entity missile) {
        if (access == null) {
            return false;
        }
        if (usesStraightFlame(missile)) {
            return true;
        }
        if (access.extendedSmoke == null) {
            return false;
        }
        try {
            return (boolean) access.extendedSmoke.invokeExact(missile);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not query a Mianbao missile's smoke support", throwable);
        }
    }

    static boolean usesStraightFlame(Entity missile) {
        return MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(missile));
    }

    /**
     * With sized flames bound, the external API draws the flame of every missile. Without them, it
     * draws only the straight-flame ones.
     */
    static boolean ownsFlame(Entity missile) {
        return access != null && (access.sizesFlame || usesStraightFlame(missile));
    }

    /**
     * Ribbon smoke is drawn only when the setting is on and Mianbao supports the missile.
     */
    static boolean ribbonEnabled(Entity missile) {
        return FireControlSettings.ribbonMissileSmoke() && handles(missile);
    }

    /**
     * Forwards one exhaust frame and returns the API's answer. access must already be bound.
     */
    static boolean submit(
            Entity missile,
            UUID missileInstance,
            Vec3 startPosition,
            Vec3 endPosition,
            Vec3 forward,
            boolean engineLit
    ) {
        try {
            return (boolean) access.submit.invokeExact(
                    missile, missileInstance, startPosition, endPosition, forward, engineLit);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Mianbao rejected a fire-control exhaust frame", throwable);
        }
    }

    /**
     * Also relies on access being bound; any failure in the call becomes an IllegalStateException.
     */
    static boolean hasNativeSample(Entity missile) {
        try {
            return (boolean) access.nativeSample.invokeExact(missile);
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not query the native missile exhaust frame", throwable);
        }
    }

    public static void renderDf26Exhaust(
            Entity entity,
            PoseStack poseStack,
            MultiBufferSource buffers,
            float partialTick
    ) {
        // Draws nothing when the API or its renderer is unavailable. The trailing true is passed
        // through unchanged to the renderer.
        if (access != null && access.ballisticNozzle != null) {
            try {
                access.ballisticNozzle.invokeExact(
                        entity, poseStack, buffers, partialTick, true);
            } catch (Throwable throwable) {
                throw new IllegalStateException("Could not render the DF-26 exhaust", throwable);
            }
        }
    }

    /**
     * Returns the far-plane distance the exhaust API needs, or zero when the current
     * render distance (plus a margin) already covers it.
     */
    public static float requiredFarDistance() {
        if (access == null) {
            return 0.0F;
        }
        final float required;
        try {
            required = (float) access.farDistance.invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalStateException("Could not obtain the missile exhaust draw distance", throwable);
        }
        // Example: an effective render distance of 12 chunks gives 12*16+128 = 320 blocks, so a
        // required 400 is returned and a required 300 yields 0.
        final float current = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F + 128.0F;
        return required > current ? required : 0.0F;
    }

    /**
     * Immutable handle set built once by bind. extendedSmoke and ballisticNozzle may be null.
     */
    private record Access(
            MethodHandle submit,
            MethodHandle nativeSample,
            MethodHandle farDistance,
            MethodHandle extendedSmoke,
            MethodHandle ballisticNozzle,
            boolean sizesFlame) {
    }

    private MianbaoMissileExhaust() {
    }
}
