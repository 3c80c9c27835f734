/*
 * Keeps tagged guided missiles visible to players far beyond the normal entity view distance and
 * hides tracked countermeasures from every player. It hooks the per-player tracking check and, for
 * the entities it handles, replaces the native decision with its own. It pairs or unpairs the
 * player through the tracked entity's shared viewer set. The viewer set and the server entity's
 * pairing stay in step because each pairing change happens only when adding to or removing from
 * the set actually changes it.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
    targets = "net.minecraft.server.level.ChunkMap$TrackedEntity",
    priority = 2000
)
public abstract class GuidedMissileTrackedEntityMixin {
    /**
     * Squared horizontal range: 20,000 blocks, since 20,000² = 400,000,000.
     */
    private static final double MAX_TRACKING_DISTANCE_SQR = 400_000_000.0;

    @Shadow @Final private Entity entity;
    @Shadow @Final private Set<ServerPlayerConnection> seenBy;
    @Shadow @Final private ServerEntity serverEntity;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void createFireControl$trackGuidedMissileBeyondViewDistance(ServerPlayer player, CallbackInfo ci) {
        boolean guidedCountermeasure = MianbaoCountermeasureCompat.isCountermeasure(this.entity)
                && this.entity.getPersistentData()
                .getBoolean("CreateFireControlCountermeasureTracked");
        // A tracked countermeasure skips native tracking and is unpaired from any player who
        // currently sees it, so it is never sent to clients.
        if (guidedCountermeasure) {
            ci.cancel();
            if (this.seenBy.remove(player.connection)) {
                this.serverEntity.removePairing(player);
            }
            return;
        }

        // Only missiles recognised by the compat layer and carrying at least one guidance or
        // rocket flag get custom tracking; anything else falls through to vanilla.
        if (guidedCountermeasure
                || !(MianbaoAirDefenseCompat.isAnyFireControlMissile(this.entity)
                && (this.entity.getPersistentData()
                .getBoolean("CreateFireControlGuided")
                || this.entity.getPersistentData()
                .getBoolean("CreateFireControlAaGuided")
                || this.entity.getPersistentData()
                .getBoolean("CreateFireControlAircraftGuided")
                || this.entity.getPersistentData()
                .getBoolean("CreateFireControlCruiseGuided")
                || this.entity.getPersistentData()
                .getBoolean("CreateFireControlBallisticGuided")
                || this.entity.getPersistentData()
                .getBoolean("CreateFireControlRocket")))) {
            return;
        }
        // From here on the native view-distance check never runs for this entity.
        ci.cancel();
        // The player riding or being this entity is left to the native pairing and is not touched
        // here.
        if (player == this.entity) {
            return;
        }

        // Distance is measured from the missile's world position from the compat layer, not from
        // its raw entity position.
        Vec3 worldPos = MianbaoMissileCompat.getWorldPosition(this.entity);
        Vec3 delta = player.position().subtract(worldPos);
        // Only X and Z count, so altitude never hides a missile. For example, a player 15,000
        // blocks away gives 225,000,000, which is within range.
        boolean shouldSee = delta.x * delta.x + delta.z * delta.z <= MAX_TRACKING_DISTANCE_SQR
                && this.entity.broadcastToPlayer(player);
        if (shouldSee) {
            // Set.add returns true only for a new viewer, so addPairing is sent once per player.
            if (this.seenBy.add(player.connection)) {
                this.serverEntity.addPairing(player);
            }
        } else if (this.seenBy.remove(player.connection)) {
            this.serverEntity.removePairing(player);
        }
    }
}
