// Stand-in for the missile mod's (mianbaos_modernwarfare) BallisticMissileApi (not served by any registry): the missile finder and telemetry this mod calls by reflection.
package net.mcreator.myfirstmod.api;

import java.util.Optional;

import net.mcreator.myfirstmod.entity.BallisticMissileEntity;
import net.minecraft.world.entity.Entity;

public final class BallisticMissileApi {
    private BallisticMissileApi() {
    }

    /** The missile's flight control, if the entity is a ballistic missile. */
    public static Optional<BallisticMissileController> findController(Entity entity) {
        return entity instanceof BallisticMissileEntity missile ? Optional.of(missile) : Optional.empty();
    }

    /** What the missile reports of its flight this tick, if the entity is a ballistic missile. */
    public static Optional<BallisticMissileTelemetry> getTelemetry(Entity entity) {
        return entity instanceof BallisticMissileEntity missile ? Optional.of(missile.telemetry()) : Optional.empty();
    }
}
