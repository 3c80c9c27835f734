/*
 * Estimates the diameter, in blocks, that a projectile entity occupies, trying sources in a fixed
 * order. The order is: fixed values for two Modern Warfare rounds, the block model or collision
 * shape of the block state the projectile renders, its item model, a caliber table for autocannon
 * rounds, and finally the entity's bounding-box width. Model widths come from parsing model JSON
 * inside mod files and following parent links. They are cached per model and axis, while
 * reflective accessors are cached per projectile class. A failed lookup yields zero or null, so
 * the next source is tried.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoType;

/** Approximates the physical cylindrical bore represented by supported CBC projectile models. */
public final class ArmorProjectileBores {
    /**
     * Either method is null when the class has no public no-argument method by that name.
     */
    private record Access(Method block, Method item) {}
    /**
     * ClassValue computes the Access once per projectile class and reuses it.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override protected Access computeValue(Class<?> type) {
            return new Access(method(type, "getRenderedBlockState"), method(type, "getItem"));
        }
    };
    private record Model(ResourceLocation id, int axis) {}
    /**
     * Zero results are cached too, so a missing or unreadable model is read only once per axis.
     */
    private static final Map<Model, Double> MODELS = new ConcurrentHashMap<>();

    public static double width(Entity projectile) {
        // Modern Warfare APFSDS rounds use a fixed bore width.
        if (ModList.get().isLoaded("cbcmodernwarfare") && projectile instanceof StabilizedApfsdsProjectile) return 8.0 / 64.0;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        if (id.toString().equals("cbcmodernwarfare:apds_shot"))
            return modelWidth(ResourceLocation.parse("cbcmodernwarfare:block/apds_shot_flying"), 2, 24.0 / 64.0);
        Access access = ACCESS.get(projectile.getClass());
        if (invoke(access.block(), projectile) instanceof BlockState state && !state.isAir()) {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // FACING's axis ordinal is 0 for X, 1 for Y and 2 for Z; without FACING the round is
            // taken to lie along Y.
            int axis = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING).getAxis().ordinal() : 1;
            // The block model is always measured with Y as the length axis; the FACING axis
            // applies only to the collision-shape fallback below.
            double width = modelWidth(ResourceLocation.fromNamespaceAndPath(blockId.getNamespace(), "block/" + blockId.getPath()), 1, 0.0);
            if (width > 0.0) return width;
            VoxelShape shape = state.getShape(projectile.level(), BlockPos.ZERO);
            if (!shape.isEmpty()) {
                AABB bounds = shape.bounds();
                double[] size = {bounds.getXsize(), bounds.getYsize(), bounds.getZsize()};
                // The smaller of the two sizes across the length axis, clamped to [1/256, 4]; a
                // 0.25 × 1 × 0.5 shape along Y gives min(0.5, 0.25) = 0.25.
                return Math.clamp(Math.min(size[(axis + 1) % 3], size[(axis + 2) % 3]), 1.0d / 256.0, 4.0);
            }
        }
        if (invoke(access.item(), projectile) instanceof ItemStack stack && !stack.isEmpty()) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Item models are measured across X and Y, with the round's length along Z.
            double width = modelWidth(ResourceLocation.fromNamespaceAndPath(itemId.getNamespace(), "item/" + itemId.getPath()), 2, 0.0);
            if (width > 0.0) return width;
        }
        // Without a usable model, autocannon rounds fall back to a nominal caliber scaled by the round type.
        String name = projectile.getClass().getName().toLowerCase(Locale.ROOT);
        if (isAutocannon(projectile)) {
            double caliber = name.contains("heavyautocannon") || name.contains("heavy_autocannon") ? 4.0
                : projectile instanceof AbstractAutocannonProjectile autocannon
                && autocannon.getAutocannonRoundType() == AutocannonAmmoType.MACHINE_GUN ? 1.0 : 2.0;
            String path = id.getPath();
            // apdsfs is tested before apds because it contains that text.
            double fraction = path.contains("apfsds") || path.contains("apdsfs") ? 6.0 / 16.0
                : path.contains("apds") ? 0.5 : path.contains("hvap") ? 0.75 : 1.0;
            // Caliber is in sixteenths of a block: a heavy APFSDS round gives 4 × 0.375 / 16 =
            // 0.09375, and a plain machine-gun round gives 1/16.
            return caliber * fraction / 16.0;
        }
        // Last resort: the entity's own hitbox width, within the same [1/256, 4] range.
        return Math.clamp(projectile.getBbWidth(), 1.0d / 256.0, 4.0);
    }

    public static boolean isAutocannon(Entity projectile) {
        if (projectile instanceof AbstractAutocannonProjectile) return true;
        // Walks the superclass chain and matches the class by simple name only.
        for (Class<?> type = projectile.getClass(); type != null; type = type.getSuperclass())
            if (type.getSimpleName().equals("AbstractHeavyAutocannonProjectile")) return true;
        return false;
    }

    private static double modelWidth(ResourceLocation id, int axis, double fallback) {
        double result = MODELS.computeIfAbsent(new Model(id, axis), model -> readModel(model.id, model.axis, new HashSet<>()));
        return result > 0.0 ? result : fallback;
    }

    private static double readModel(ResourceLocation id, int axis, Set<ResourceLocation> visited) {
        // visited stops parent cycles and gives up once more than 16 models have been seen.
        if (!visited.add(id) || visited.size() > 16) return 0.0;
        // The resource namespace is looked up as a mod id.
        IModFileInfo mod = ModList.get().getModFileById(id.getNamespace());
        if (mod == null) return 0.0;
        // Resolves assets/<namespace>/models/<path>.json inside that mod's file.
        Path path = mod.getFile().findResource("assets", id.getNamespace(), "models", id.getPath() + ".json");
        if (!Files.isRegularFile(path)) return 0.0;
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            double width = 0.0;
            if (json.has("elements")) for (JsonElement item : json.getAsJsonArray("elements")) {
                JsonObject element = item.getAsJsonObject();
                if (!element.has("from") || !element.has("to")) continue;
                JsonArray from = element.getAsJsonArray("from"), to = element.getAsJsonArray("to");
                // a and b are the two axes across the length axis.
                int a = (axis + 1) % 3, b = (axis + 2) % 3;
                double sizeA = Math.abs(to.get(a).getAsDouble() - from.get(a).getAsDouble());
                double sizeB = Math.abs(to.get(b).getAsDouble() - from.get(b).getAsDouble());
                // Model coordinates are sixteenths of a block, and flat elements are ignored; the
                // widest element's smaller side wins, so from [6,6,0] to [10,10,16] along Z gives
                // 4/16 = 0.25.
                if (sizeA > 1.0e-6 && sizeB > 1.0e-6) width = Math.max(width, Math.min(sizeA, sizeB) / 16.0);
            }
            if (width > 0.0) return Math.min(width, 4.0);
            // The parent is read only when no element gave a width; a parent id without a
            // namespace parses into the minecraft namespace.
            return json.has("parent") ? readModel(ResourceLocation.parse(json.get("parent").getAsString()), axis, visited) : 0.0;
        } catch (IOException | RuntimeException ignored) {
            return 0.0;
        }
    }

    private static Method method(Class<?> type, String name) {
        // getMethod finds public methods only.
        try { return type.getMethod(name); } catch (NoSuchMethodException ignored) { return null; }
    }

    private static Object invoke(Method method, Object receiver) {
        if (method == null) return null;
        // An access or invocation failure counts as no value.
        try { return method.invoke(receiver); } catch (ReflectiveOperationException ignored) { return null; }
    }

    private ArmorProjectileBores() {}
}
