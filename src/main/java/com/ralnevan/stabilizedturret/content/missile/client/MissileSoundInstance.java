/*
 * Plays a looping sound that follows a missile held by the client-side missile manager under the
 * given UUID. Each tick it moves the source to the missile and fades the volume with camera
 * distance, and it stops itself once the manager no longer returns that missile.
 */
package com.ralnevan.stabilizedturret.content.missile.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Looping booster sound whose source follows the client-side missile position. */
public final class MissileSoundInstance extends AbstractTickableSoundInstance {
    private final UUID id;

    public MissileSoundInstance(UUID id, Vec3 p) {
        super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
                        "mianbaos_modernwarfare", "ballistic_missile_booster_loop")), SoundSource.NEUTRAL,
                RandomSource.create());
        this.id = id; looping = true; delay = 0; x = p.x; y = p.y; z = p.z;
    }

    @Override public void tick() {
        final var m = ClientMissileManager.get(id);
        // A missing entry means the missile is gone, so the loop ends here instead of playing on.
        if (m == null) { stop(); return; }
        final Vec3 p = m.position();
        x = p.x; y = p.y; z = p.z;
        // Volume is 1/(1 + d/32) for camera distance d, so 0 blocks gives 1.0, 32 blocks gives 0.5
        // and 96 blocks gives 0.25.
        volume = Mth.clamp((float) (1.0 / (1.0 +
                Math.sqrt(p.distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition())) / 32.0)), 0F, 1F);
    }
}
