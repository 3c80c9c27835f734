// Stand-in for Minecraft's DamageTypes (not served by any registry): keys of the vanilla damage types, and their values for a fresh registry.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    Map<ResourceKey<DamageType>, DamageType> VANILLA = new LinkedHashMap<>();

    ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0F);
    ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1F);
    ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", 0.1F);
    ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall", 0.0F);
    ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", 0.1F);
    ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F);
    ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob", 0.1F);
    ResourceKey<DamageType> ARROW = register("arrow", "arrow", 0.1F);

    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        VANILLA.put(key, new DamageType(msgId, exhaustion));
        return key;
    }

    /** Puts the vanilla damage types into a damage type registry, as the built-in data pack would. */
    static void bootstrap(Registry<DamageType> registry) {
        VANILLA.forEach((key, type) -> {
            if (!registry.containsKey(key.location())) registry.register(key.location(), type);
        });
    }
}
