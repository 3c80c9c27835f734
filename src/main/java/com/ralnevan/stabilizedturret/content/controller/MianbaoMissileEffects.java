/*
 * Sends missile explosion visuals to clients. broadcastExplosion latches each missile's persistent
 * data so its visual goes out at most once, then sends a detonation-visual payload for cruise
 * types or a generic explosion payload for the rest. The explosion, detonation-visual and
 * shockwave broadcasts walk the players of every server level and of every live sub-level, using a
 * per-call set so each player is checked only once. They send only to players whose root level
 * matches and who are within the effect distance: the larger of a fixed 20,000-block radius and
 * the configured render distance. broadcastVirtualRocketExplosion instead walks the player list
 * with the fixed range alone.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.missile.MissilePhysicsConfig;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;
import com.ralnevan.stabilizedturret.network.MissileExplosionPayload;
import com.ralnevan.stabilizedturret.network.NuclearShockwavePayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends explosion visuals for fire-control-owned missiles to players in range, at most once per missile.
 */
public final class MianbaoMissileEffects {
    /**
     * Latch in the missile's persistent data. It is set only after the adoption and root-level
     * checks pass, so a missile that fails them can still be broadcast by a later call.
     */
    private static final String SENT_TAG = "CreateFireControlExplosionSent";
    /**
     * Squared value of a 20,000-block range; effectDistanceSqr never returns less than this.
     */
    private static final double MAX_EFFECT_DISTANCE_SQR = 400_000_000.0D;
    /** Players in the root level within this range already see the native explosion particles. */
    private static final double NATIVE_FORCED_PARTICLE_DISTANCE_SQR = 512.0D * 512.0D;
    /** Nuclear close-range player effects only apply inside this range. */
    private static final double NUCLEAR_CLOSE_EFFECT_DISTANCE_SQR = 400.0D * 400.0D;

    /**
     * A null missile gives a null position, which the main overload rejects.
     */
    public static void broadcastExplosion(Entity missile, float strength, boolean nativeParticlesExpected) {
        broadcastExplosion(missile, missile == null ? null : MianbaoMissileCompat.getWorldPosition(missile),
                strength, nativeParticlesExpected);
    }

    public static void broadcastExplosion(Entity missile, Vec3 position, float strength,
            boolean nativeParticlesExpected) {
        if (missile == null || missile.level().isClientSide() || position == null
                || missile.getPersistentData().getBoolean(SENT_TAG)) {
            return;
        }
        // Any one of these five flags marks the missile as adopted by fire control.
        // isAnyFireControlMissile must also accept it.
        boolean adopted = missile.getPersistentData().getBoolean("CreateFireControlGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAaGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlRocket");
        if (!adopted || !MianbaoAirDefenseCompat.isAnyFireControlMissile(missile)) {
            return;
        }
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            return;
        }
        // The latch is set before anything is sent, so a second detonation path on the same entity
        // broadcasts nothing, in the cruise branch too.
        missile.getPersistentData().putBoolean(SENT_TAG, true);
        MianbaoCruiseMissileCompat.Type cruiseType =
                MianbaoCruiseMissileCompat.missileType(missile);
        // Cruise missiles get the detonation-visual payload with a random seed and return here.
        // nativeParticlesExpected becomes remoteOnly for that path.
        if (cruiseType != null) {
            broadcastDetonationVisual(root, position, visualProfile(cruiseType),
                    root.getRandom().nextLong(), nativeParticlesExpected);
            return;
        }
        MissileExplosionPayload payload =
                explosionPayload(missile, position, strength, nativeParticlesExpected);
        // Shared by both loops, so a player reached through a server level and again through a
        // sub-level is handled once.
        Set<ServerPlayer> sent = new HashSet<>();
        for (ServerLevel candidate : root.getServer().getAllLevels()) {
            for (ServerPlayer player : candidate.players()) {
                sendIfInRange(root, player, position, payload, sent);
            }
        }
        // Sub-levels that are null, removed or not backed by a ServerLevel are skipped.
        for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel candidate)) {
                continue;
            }
            for (ServerPlayer player : candidate.players()) {
                sendIfInRange(root, player, position, payload, sent);
            }
        }
    }

    /**
     * Profile byte: 2 for air-defence missiles, 1 for tripled-strength aircraft types, otherwise
     * 0. Nuclear cruise missiles never report native particles as expected, so passing true for a
     * nuclear type yields false with nuclear set to true.
     */
    public static MissileExplosionPayload explosionPayload(Entity missile, Vec3 position,
            float strength, boolean nativeParticlesExpected) {
        boolean nuclear = isNuclear(missile);
        byte profile = MianbaoAirDefenseCompat.isMissile(missile)
                ? (byte) 2
                : MianbaoMissileDetonation.usesTripledStrength(MianbaoAircraftCompat.typeOf(missile))
                ? (byte) 1 : (byte) 0;
        return new MissileExplosionPayload(position.x, position.y, position.z, strength,
                nativeParticlesExpected && !nuclear, nuclear, profile);
    }

    /** Broadcasts a rocket explosion fireball to players of the root level in range. */
    public static void broadcastVirtualRocketExplosion(ServerLevel root, Vec3 position, float strength) {
        // Unlike the other broadcasts, this walks only the player list and uses the fixed
        // 20,000-block range without the configured render distance. The payload is built with
        // native particles and nuclear both false.
        MissileExplosionPayload payload = new MissileExplosionPayload(position.x, position.y, position.z,
                strength, false, false, (byte) 0);
        for (ServerPlayer player : root.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) == root
                    && MianbaoMissileCompat.getWorldPosition(player).distanceToSqr(position)
                    <= MAX_EFFECT_DISTANCE_SQR) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    public static void broadcastDetonationVisual(ServerLevel root, Vec3 position, byte profile, long seed) {
        broadcastDetonationVisual(root, position, profile, seed, false);
    }

    /**
     * Profiles outside 0 to 4 are dropped. Initial effects are always on, and close-player effects
     * start on only when the impact is not visual-only; sendDetonationIfInRange may turn them off
     * per player.
     */
    public static void broadcastDetonationVisual(
            ServerLevel root, Vec3 position, byte profile, long seed, boolean remoteOnly) {
        if (root == null || position == null || profile < 0
                || profile > 4) {
            return;
        }
        MianbaoDetonationVisualPayload payload = new MianbaoDetonationVisualPayload(
                profile, position.x, position.y, position.z, seed, true,
                !MianbaoMissileCompat.visualOnlyImpact(root, position));
        Set<ServerPlayer> sent = new HashSet<>();
        for (ServerLevel candidate : root.getServer().getAllLevels()) {
            for (ServerPlayer player : candidate.players()) {
                sendDetonationIfInRange(root, player, position, payload, sent, remoteOnly);
            }
        }
        for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel candidate)) {
                continue;
            }
            for (ServerPlayer player : candidate.players()) {
                sendDetonationIfInRange(root, player, position, payload, sent, remoteOnly);
            }
        }
    }

    /** Sends a nuclear shockwave to players of the root level in range. */
    public static void broadcastNuclearShockwave(
            ServerLevel root, Vec3 position, int radius, long seed) {
        // Radii outside 1 to 30 inclusive are dropped without sending.
        if (root == null || position == null || radius < 1 || radius > 30) {
            return;
        }
        NuclearShockwavePayload payload = new NuclearShockwavePayload(
                position.x, position.y, position.z, radius, seed);
        Set<ServerPlayer> sent = new HashSet<>();
        for (ServerLevel candidate : root.getServer().getAllLevels()) {
            for (ServerPlayer player : candidate.players()) {
                sendShockwaveIfInRange(root, player, position, payload, sent);
            }
        }
        for (SubLevel sub : SubLevelContainer.getContainer(root).getAllSubLevels()) {
            if (sub == null || sub.isRemoved() || !(sub.getLevel() instanceof ServerLevel candidate)) {
                continue;
            }
            for (ServerPlayer player : candidate.players()) {
                sendShockwaveIfInRange(root, player, position, payload, sent);
            }
        }
    }

    /**
     * sent.add runs first, so a player is marked even when the root-level or distance test then
     * rejects them, and neither loop tries that player again in this call.
     */
    private static void sendIfInRange(ServerLevel root, ServerPlayer player, Vec3 position,
            MissileExplosionPayload payload, Set<ServerPlayer> sent) {
        if (!sent.add(player) || MianbaoMissileCompat.getRootServerLevel(player) != root) {
            return;
        }
        Vec3 playerPosition = MianbaoMissileCompat.getWorldPosition(player);
        if (playerPosition.distanceToSqr(position) <= effectDistanceSqr()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Same marking and range rule as sendIfInRange, for the shockwave payload.
     */
    private static void sendShockwaveIfInRange(ServerLevel root, ServerPlayer player, Vec3 position,
            NuclearShockwavePayload payload, Set<ServerPlayer> sent) {
        if (!sent.add(player) || MianbaoMissileCompat.getRootServerLevel(player) != root) {
            return;
        }
        Vec3 playerPosition = MianbaoMissileCompat.getWorldPosition(player);
        if (playerPosition.distanceToSqr(position) <= effectDistanceSqr()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Equivalent to remoteOnly false, so nearby players in the root level are not skipped.
     */
    private static void sendDetonationIfInRange(ServerLevel root, ServerPlayer player, Vec3 position,
            MianbaoDetonationVisualPayload payload, Set<ServerPlayer> sent) {
        sendDetonationIfInRange(root, player, position, payload, sent, false);
    }

    private static void sendDetonationIfInRange(ServerLevel root, ServerPlayer player, Vec3 position,
            MianbaoDetonationVisualPayload payload, Set<ServerPlayer> sent, boolean remoteOnly) {
        if (!sent.add(player) || MianbaoMissileCompat.getRootServerLevel(player) != root) {
            return;
        }
        Vec3 playerPosition = MianbaoMissileCompat.getWorldPosition(player);
        double distanceSqr = playerPosition.distanceToSqr(position);
        if (distanceSqr > effectDistanceSqr()) {
            return;
        }
        // With remoteOnly, players in the root level close enough to see the native particles are skipped.
        boolean receivesNativeForcedParticles = player.serverLevel() == root
                && distanceSqr <= NATIVE_FORCED_PARTICLE_DISTANCE_SQR;
        // Native range is 512 blocks (262,144 squared). A player whose serverLevel is not the root
        // itself is never skipped here, even within that range.
        if (remoteOnly && receivesNativeForcedParticles) {
            return;
        }
        // Close effects are recomputed per player. For nuclear profiles 3 and 4 they stay on only
        // within 400 blocks, so a player 500 blocks away (250,000 squared) still gets the visual
        // with close effects off. Other profiles keep the payload's flag at any range.
        boolean closePlayerEffects = payload.closePlayerEffects()
                && (!isNuclearProfile(payload.profile())
                || distanceSqr <= NUCLEAR_CLOSE_EFFECT_DISTANCE_SQR);
        PacketDistributor.sendToPlayer(player, new MianbaoDetonationVisualPayload(
                payload.profile(), payload.x(), payload.y(), payload.z(), payload.seed(),
                payload.initialEffects(), closePlayerEffects));
    }

    /**
     * Checked in order: rocket native strength, cruise visual strength, then air-defence
     * explosionStrength (three times native). Aircraft types follow: 6.0 for anti-radiation, 18.0
     * for tripled types and 3.0 for laser-guided. Anything else gets 2.0, whereas aircraftStrength
     * would give 3.0.
     */
    public static float visualStrength(Entity missile) {
        if (MianbaoRocketPodCompat.isRocket(missile)) {
            return MianbaoRocketPodCompat.nativeExplosionStrength(missile);
        }
        if (MianbaoCruiseMissileCompat.isMissile(missile)) {
            return MianbaoCruiseMissileCompat.visualStrength(missile);
        }
        if (MianbaoAirDefenseCompat.isMissile(missile)) {
            return MianbaoMissileDetonation.explosionStrength(missile);
        }
        MianbaoAircraftCompat.WeaponType aircraft = MianbaoAircraftCompat.typeOf(missile);
        if (MianbaoAircraftCompat.isAntiRadiation(aircraft)) {
            return MianbaoMissileDetonation.STANDARD_STRENGTH * 2.0F;
        }
        if (MianbaoMissileDetonation.usesTripledStrength(aircraft)) {
            return MianbaoMissileDetonation.TRIPLED_STRENGTH;
        }
        return aircraft == MianbaoAircraftCompat.WeaponType.LASER_GUIDED
                ? MianbaoMissileDetonation.STANDARD_STRENGTH : 2.0F;
    }

    private static boolean isNuclear(Entity missile) {
        MianbaoCruiseMissileCompat.Type type = MianbaoCruiseMissileCompat.missileType(missile);
        return type != null && type.nuclear();
    }

    /**
     * Nuclear maps to 3, a conventional cruise warhead to 0, and everything else to 1. Profile 4
     * is never produced here, but isNuclearProfile still treats it as nuclear.
     */
    private static byte visualProfile(MianbaoCruiseMissileCompat.Type type) {
        if (type.nuclear()) {
            return 3;
        }
        return type.usesConventionalCruiseWarhead()
                ? (byte) 0
                : (byte) 1;
    }

    private static boolean isNuclearProfile(byte profile) {
        return profile == 3
                || profile == 4;
    }

    /**
     * The configured render distance is squared and can only raise the range: 30,000 gives
     * 900,000,000, while 10,000 leaves the 400,000,000 floor in place.
     */
    private static double effectDistanceSqr() {
        double configured = MissilePhysicsConfig.MAX_RENDER_DISTANCE.get();
        return Math.max(MAX_EFFECT_DISTANCE_SQR, configured * configured);
    }

    private MianbaoMissileEffects() {
    }
}
