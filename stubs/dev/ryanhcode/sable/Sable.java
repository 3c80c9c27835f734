// Stand-in for Sable's Sable (not served by any registry): only the members this mod calls, and the per-tick physics step the host runs.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Sable's entry point. */
public final class Sable {
    public static final String MOD_ID = "sable";
    /** Queries about which sub-level things are in and where they are in the world. */
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }

    /** Steps each server level's physics once a game tick, after the level's tick, as Sable does once it loads. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(event.getLevel());
            if (system != null) system.tick(0.05, 1.0F);
        });
    }
}
