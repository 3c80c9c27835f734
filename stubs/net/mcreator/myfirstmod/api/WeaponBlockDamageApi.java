// Stand-in for the missile mod's (mianbaos_modernwarfare) WeaponBlockDamageApi (not served by any registry): the world's switch, read and set by reflection, for whether that mod's weapons break blocks.
package net.mcreator.myfirstmod.api;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

/** The switch is kept with the overworld's saved data; it is on until set off. */
public final class WeaponBlockDamageApi {
    private static final String NAME = "mianbaos_modernwarfare_weapon_block_damage";

    private WeaponBlockDamageApi() {
    }

    public static boolean isEnabled(LevelAccessor level) {
        return level.getServer() == null || data(level.getServer()).enabled;
    }

    public static void setEnabled(LevelAccessor level, boolean enabled) {
        if (level.getServer() == null) return;
        Switch data = data(level.getServer());
        data.enabled = enabled;
        data.setDirty();
    }

    private static Switch data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Switch::new, (tag, registries) -> {
            Switch data = new Switch();
            data.enabled = tag.getBoolean("Enabled");
            return data;
        }), NAME);
    }

    private static final class Switch extends SavedData {
        boolean enabled = true;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("Enabled", enabled);
            return tag;
        }
    }
}
