/*
 * Looks up the optional RackProjectileScale class once, by reflection, when this class loads, and
 * keeps handles to its static get, set and nozzleBack methods. When the class is absent or any
 * reflective call fails, reads return the neutral 1.0 scale and writes do nothing. Every scale
 * read or written is first clamped to the range 0.5–2.0.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Reflection edge for the optional RackProjectileScale API. */
public final class MianbaoRackScale {
    private static final String API =
        "net.mcreator.myfirstmod.api.RackProjectileScale";
    private record Access(Method get, Method set, Method nozzleBack) {}
    /**
     * Null means the API is unavailable; each public method checks this before invoking.
     */
    private static final Access ACCESS = find();

    private MianbaoRackScale() {}

    private static Access find() {
        try {
            Class<?> api = Class.forName(API);
            return new Access(api.getMethod("get", Entity.class),
                api.getMethod("set", Entity.class, float.class),
                api.getMethod("nozzleBack", Entity.class));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Without the API every projectile stays at the neutral 1.0 scale.
            return null;
        }
    }

    /**
     * Non-finite scales become 1.0 and finite ones are bounded, e.g. 3.0 → 2.0 and 0.2 → 0.5.
     */
    public static float clamp(float scale) {
        return Float.isFinite(scale) ? Math.clamp(scale, 0.5F, 2.0F) : 1.0F;
    }

    public static float get(Entity entity) {
        if (ACCESS == null) return 1.0F;
        try {
            return clamp((Float) ACCESS.get.invoke(null, entity));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return 1.0F;
        }
    }

    public static void apply(Entity entity, float scale) {
        if (ACCESS == null) return;
        try {
            ACCESS.set.invoke(null, entity, clamp(scale));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Scale is optional visual state.
        }
    }

    public static Vec3 trailOrigin(Entity entity, Vec3 nozzle, Vec3 velocity) {
        // At neutral scale the nozzle is returned unchanged; otherwise it is moved backward along
        // the velocity by the API's nozzleBack distance.
        if (ACCESS == null || get(entity) == 1.0F) return nozzle;
        try {
            float back = (Float) ACCESS.nozzleBack.invoke(null, entity);
            return nozzle.subtract(velocity.normalize().scale(back));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return nozzle;
        }
    }
}
