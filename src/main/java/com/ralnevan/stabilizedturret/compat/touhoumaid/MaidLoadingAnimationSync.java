/*
 * Server-side broadcasts for the loading behavior: an animation start/stop payload, and positional
 * sounds for the breech and the completion voice. Every send finds players in the same dimension
 * as the root level and measures distance in world coordinates, with both ends projected out of
 * sub-levels. The radius is 96 blocks for animation, 16 for breech sounds and 32 for the voice. If
 * the container's level is not a ServerLevel, nothing is sent.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.ralnevan.stabilizedturret.network.MaidLoadingAnimationPayload;
import com.ralnevan.stabilizedturret.registry.ModSounds;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/// 向同一维度内附近的玩家广播女仆装填动画、炮闩开合音效和装填完成语音。
final class MaidLoadingAnimationSync {
    /**
     * Squared radii are compared with distanceToSqr, so no square root is taken; 96 blocks becomes
     * 9216.
     */
    private static final double TRACKING_RANGE_SQR = 96.0 * 96.0;
    private static final double BREECH_SOUND_RANGE_SQR = 16.0 * 16.0;
    private static final double VOICE_RANGE_SQR = 32.0 * 32.0;

    static void start(EntityMaid maid) {
        send(maid, true);
    }

    static void stop(EntityMaid maid) {
        send(maid, false);
    }

    static void playBreechSound(EntityMaid maid, Vec3 worldPosition, boolean opening) {
        ServerLevel root = rootLevel(maid);
        if (root == null) {
            return;
        }
        // 炮闩开合使用铁活板门音效。
        SoundEvent sound = opening ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE;
        // Volume 1.0 and pitch 1.5 give a higher-pitched clank within 16 blocks.
        sendPositionalSound(root, worldPosition, sound, SoundSource.BLOCKS, 1.0F, 1.5F, BREECH_SOUND_RANGE_SQR);
    }

    static void playCompletionVoice(EntityMaid maid) {
        ServerLevel root = rootLevel(maid);
        if (root == null) {
            return;
        }
        Vec3 worldPosition = Sable.HELPER.projectOutOfSubLevel(maid.level(), maid.position());
        sendPositionalSound(
            root,
            worldPosition,
            ModSounds.MAID_LOADING_COMPLETE.get(),
            SoundSource.VOICE,
            1.0F,
            1.0F,
            VOICE_RANGE_SQR
        );
    }

    private static void sendPositionalSound(
        ServerLevel root,
        Vec3 worldPosition,
        SoundEvent sound,
        SoundSource source,
        float volume,
        float pitch,
        double rangeSqr
    ) {
        // One packet is built and shared by every recipient; its seed comes from the root level's
        // random.
        ClientboundSoundPacket packet = new ClientboundSoundPacket(
            BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
            source,
            worldPosition.x,
            worldPosition.y,
            worldPosition.z,
            volume,
            pitch,
            root.random.nextLong()
        );
        for (ServerPlayer player : root.getServer().getPlayerList().getPlayers()) {
            // Only players in the root level's dimension are considered.
            if (!player.level().dimension().equals(root.dimension())) {
                continue;
            }
            Vec3 playerWorld = Sable.HELPER.projectOutOfSubLevel(player.level(), player.position());
            // The player's position is projected to world space so players on sub-levels are
            // measured correctly.
            if (playerWorld.distanceToSqr(worldPosition) <= rangeSqr) {
                player.connection.send(packet);
            }
        }
    }

    private static void send(EntityMaid maid, boolean active) {
        ServerLevel root = rootLevel(maid);
        if (root == null) {
            return;
        }
        Vec3 maidWorld = Sable.HELPER.projectOutOfSubLevel(maid.level(), maid.position());
        // The payload carries the maid's UUID, whether the animation is active, and the full
        // 80-tick cycle length.
        MaidLoadingAnimationPayload payload = new MaidLoadingAnimationPayload(
            maid.getUUID(),
            active,
            MaidCannonLoadingBehavior.TOTAL_CYCLE_TICKS
        );
        for (ServerPlayer player : root.getServer().getPlayerList().getPlayers()) {
            if (!player.level().dimension().equals(root.dimension())) {
                continue;
            }
            Vec3 playerWorld = Sable.HELPER.projectOutOfSubLevel(player.level(), player.position());
            if (playerWorld.distanceToSqr(maidWorld) <= TRACKING_RANGE_SQR
                && player.connection.hasChannel(MaidLoadingAnimationPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private static ServerLevel rootLevel(EntityMaid maid) {
        // Resolves a sub-level's level to its container's level; any other type gives null and
        // silences the caller.
        return SubLevelContainer.getContainer(maid.level()).getLevel() instanceof ServerLevel root ? root : null;
    }

    private MaidLoadingAnimationSync() {
    }
}
