/*
 * Before Voxy creates a new Iris pipeline, this code finds the active Iris pipeline by reflection
 * and reads its Voxy data. If that data's thePipeline field still holds an object, it calls the
 * object's free0 and then sets the field to null. Every step goes through reflection, so any
 * reflective or runtime failure ends the reset and lets pipeline creation carry on. An info line
 * is logged the first time a reference is cleared.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before Voxy creates an Iris pipeline, frees and clears any pipeline still
 * held in the active Iris pipeline's Voxy data.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.RenderPipelineFactory", remap = false)
public abstract class VoxyPipelineDataResetMixin {
    /**
     * Set on the first clear so the info line is written once per run.
     */
    private static boolean createFireControl$logged;

    @Inject(method = "createIrisPipeline", at = @At("HEAD"), require = 0)
    private static void createFireControl$resetStaleData(final CallbackInfoReturnable<Object> cir) {
        try {
            final Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            // getPipelineManager is invoked with a null receiver, as a static method.
            final Object manager = iris.getMethod("getPipelineManager").invoke(null);
            final Object pipeline = manager.getClass().getMethod("getPipelineNullable").invoke(manager);
            if (pipeline == null) {
                return;
            }

            // Found by name on the pipeline's runtime class. If the method is missing, the
            // resulting NoSuchMethodException is caught below and the reset ends.
            final Object data = pipeline.getClass().getMethod("voxy$getPipelineData").invoke(pipeline);
            if (data == null) {
                return;
            }

            // The pipeline data is only reachable reflectively here.
            final Field owner = data.getClass().getField("thePipeline");
            // getField only finds a public field; a null here means there is nothing left to free.
            final Object stalePipeline = owner.get(data);
            if (stalePipeline == null) {
                return;
            }

            try {
                // free0 may be non-public or inherited, so it is searched among declared methods
                // up the superclass chain, which getMethod would not cover.
                Method free = createFireControl$findMethod(stalePipeline.getClass(), "free0");
                if (free == null) {
                    throw new NoSuchMethodException("free0");
                }
                // Required because a declared method found this way may not be public.
                free.setAccessible(true);
                free.invoke(stalePipeline);
            } catch (final ReflectiveOperationException | RuntimeException ignored) {
                // Freeing failed; the reference is still cleared below.
            }
            // The field is cleared even when free0 failed, so the same object is never freed twice
            // on a later creation.
            owner.set(data, null);
            if (!createFireControl$logged) {
                createFireControl$logged = true;
                StabilizedTurret.LOGGER.info("Released stale Voxy/Iris pipeline data");
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // Iris or Voxy is absent or incompatible; leave pipeline creation as is.
        }
    }

    /**
     * Walks from the given type up to Object and returns the first no-argument method declared
     * under that name, or null if none is found. For example, if free0 is declared only in the
     * parent, the lookup on the subclass throws and the loop retries on the parent.
     */
    private static Method createFireControl$findMethod(final Class<?> type, final String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (final NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
