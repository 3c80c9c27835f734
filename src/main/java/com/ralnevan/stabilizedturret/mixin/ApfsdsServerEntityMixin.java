/*
 * Reroutes network sync for a StabilizedApfsdsProjectile while it is still in flight. On each
 * sendChanges the HEAD hook broadcasts one precise motion payload and clears hasImpulse, and the
 * wrapped Consumer.accept calls then drop vanilla move, teleport and motion packets. When a player
 * starts tracking the entity, the pairing motion packet is skipped and the precise payload is
 * added at the end instead. All four hooks use the same in-flight check, so other entities and
 * grounded projectiles go through vanilla unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.bundle.PacketAndPayloadAcceptor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket;
import rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket;

/**
 * Synchronises a precision APFSDS projectile's exact position and velocity
 * with a precise motion packet in place of vanilla's movement, teleport and
 * motion packets. Vanilla behaviour is untouched once the projectile settles
 * into the ground.
 */
@Mixin(ServerEntity.class)
public abstract class ApfsdsServerEntityMixin {

    /**
     * The tracked entity whose changes this ServerEntity sends.
     */
    @Shadow
    @Final
    private Entity entity;

    /**
     * Sends to every player tracking the entity; the precise payload is pushed through it
     * directly.
     */
    @Shadow
    @Final
    private Consumer<Packet<?>> broadcast;

    /**
     * Runs at HEAD, so the precise payload goes out before any packets vanilla sends later in the
     * same call.
     */
    @Inject(method = "sendChanges", at = @At("HEAD"))
    private void stabilizedTurret$sendApfsdsMotion(CallbackInfo ci) {
        if (stabilizedTurret$preciseFlight()) {
            this.broadcast.accept(new ClientboundCustomPayloadPacket(stabilizedTurret$motionPayload()));
            // 防止 ServerEntity.sendChanges 在下方 hasImpulse=true 时再叠发原版 motion 包。
            this.entity.hasImpulse = false;
        }
    }

    /**
     * Wraps every Consumer.accept in sendChanges and broadcastAndSend. Packets that are not
     * vanilla movement, such as entity data, still go through even during precise flight.
     */
    @WrapOperation(method = { "sendChanges", "broadcastAndSend" },
            at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void stabilizedTurret$filterApfsdsVanillaMotion(
            Consumer<Object> sink, Object packet, Operation<Void> original) {
        if (!stabilizedTurret$preciseFlight() || !stabilizedTurret$vanillaMotion(packet)) {
            original.call(sink, packet);
        }
    }

    /**
     * Only the motion packet is held back from pairing; spawn and other pairing packets still
     * reach the sink.
     */
    @WrapOperation(method = "sendPairingData",
            at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforge/network/bundle/PacketAndPayloadAcceptor;accept(Lnet/minecraft/network/protocol/Packet;)Lnet/neoforged/neoforge/network/bundle/PacketAndPayloadAcceptor;"))
    private PacketAndPayloadAcceptor<ClientGamePacketListener> stabilizedTurret$filterApfsdsPairingMotion(
            PacketAndPayloadAcceptor<ClientGamePacketListener> sink,
            Packet<? super ClientGamePacketListener> packet,
            Operation<PacketAndPayloadAcceptor<ClientGamePacketListener>> original
    ) {
        // Returning the sink unchanged keeps the caller's chained accept calls working while
        // sending nothing for this packet.
        return stabilizedTurret$preciseFlight() && packet instanceof ClientboundSetEntityMotionPacket
                ? sink
                : original.call(sink, packet);
    }

    /**
     * At TAIL, the payload comes after everything vanilla pairing put into the same sink.
     */
    @Inject(method = "sendPairingData", at = @At("TAIL"))
    private void stabilizedTurret$pairApfsdsMotion(
            ServerPlayer player, PacketAndPayloadAcceptor<ClientGamePacketListener> sink, CallbackInfo ci
    ) {
        if (stabilizedTurret$preciseFlight()) {
            sink.accept(stabilizedTurret$motionPayload());
        }
    }

    /**
     * True only for an APFSDS projectile whose isInGround is false; once it lands, every hook
     * falls back to vanilla.
     */
    @Unique
    private boolean stabilizedTurret$preciseFlight() {
        return this.entity instanceof StabilizedApfsdsProjectile projectile && !projectile.isInGround();
    }

    /**
     * Builds a new payload from the entity's current id, position, velocity, yaw, pitch and
     * onGround flag, read at call time.
     */
    @Unique
    private NeoForgePacket stabilizedTurret$motionPayload() {
        Vec3 pos = this.entity.position();
        Vec3 v = this.entity.getDeltaMovement();
        return new NeoForgePacket(new ClientboundPreciseMotionSyncPacket(this.entity.getId(),
                pos.x, pos.y, pos.z, v.x, v.y, v.z,
                this.entity.getYRot(), this.entity.getXRot(), this.entity.onGround(), 3));
    }

    /**
     * The three vanilla packet types that would otherwise fight the precise motion on the client.
     */
    @Unique
    private static boolean stabilizedTurret$vanillaMotion(Object packet) {
        return packet instanceof ClientboundMoveEntityPacket
                || packet instanceof ClientboundTeleportEntityPacket
                || packet instanceof ClientboundSetEntityMotionPacket;
    }
}
