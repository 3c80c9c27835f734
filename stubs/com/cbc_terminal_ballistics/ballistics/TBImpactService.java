// Stand-in for com.cbc_terminal_ballistics.ballistics.TBImpactService (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.ballistics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import com.cbc_terminal_ballistics.config.TBConfig;
import com.cbc_terminal_ballistics.data.MaterialManager;
import com.cbc_terminal_ballistics.data.MaterialStats;
import com.cbc_terminal_ballistics.state.ArmorIntegritySavedData;
import com.cbc_terminal_ballistics.state.ImpactMark;
import com.cbc_terminal_ballistics.state.TemporaryBlockPassage;
import com.cbc_terminal_ballistics.util.CBCReflect;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;

public final class TBImpactService {
    /** Blocks that go off when a round goes through them. */
    public static final TagKey<Block> EXPLOSIVE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("cbc_terminal_ballistics", "explosive"));

    /**
     * How a cannon round meets a block, worked out in place of Create Big Cannons' own rule: the block's toughness,
     * worn by the damage rounds left in it before, against the round's impact (mass times the speed along the face
     * normal); a chance to bounce from the hardness that the round's penetration rating leaves, highest for grazing
     * hits. The block keeps the wear (less from autocannon rounds) and a mark. A block that is gone through
     * detonates when explosive, shatters when the impact is past its ductility, or lets the round pass this tick.
     * Returns Create Big Cannons' ImpactResult; nothing off the server.
     */
    public static Object calculate(Entity projectile, Object context, BlockState state, BlockHitResult hit, boolean autocannon) {
        if (!(projectile.level() instanceof ServerLevel level)) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState materialState = state;
        ArmorIntegritySavedData integrity = ArmorIntegritySavedData.get(level);
        double savedDamage = integrity.damage(level, pos, materialState);
        double baseToughness = CBCReflect.armorToughness(level, materialState, pos, 1.0);
        MaterialStats stats = MaterialManager.INSTANCE.get(materialState, baseToughness);
        double threshold = integrityThreshold(materialState, stats, baseToughness);
        double armorToughness = degradedToughness(baseToughness, savedDamage, threshold);

        Vec3 velocity = projectile.getDeltaMovement();
        double speed = velocity.length();
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        double incidence = speed < 1.0E-6 ? 0.0 : Math.max(0.0, -velocity.dot(normal) / speed);
        double mass = projectile instanceof AbstractCannonProjectile round ? round.getProjectileMass() : 1.0;
        double impact = mass * speed * incidence;
        double penetration = CBCReflect.projectilePenetration(projectile);
        double hardnessPenaltyRaw = CBCReflect.armorHardness(level, materialState, pos, 1.0) - penetration;
        double wear = impact * (autocannon ? TBConfig.AUTOCANNON_ARMOR_DAMAGE_MULTIPLIER.get() : 1.0);
        double hardnessPenalty = Math.max(0.0, hardnessPenaltyRaw);
        double bounceChance = Math.max(CBCReflect.baseProjectileBounceChance(), Math.min(1.0, hardnessPenalty * (1.0 - incidence)));

        ImpactResult.KinematicOutcome outcome = level.random.nextDouble() < bounceChance ? ImpactResult.KinematicOutcome.BOUNCE
                : impact > armorToughness ? ImpactResult.KinematicOutcome.PENETRATE : ImpactResult.KinematicOutcome.STOP;
        boolean holed = outcome == ImpactResult.KinematicOutcome.PENETRATE;
        integrity.addDamage(level, pos, materialState, wear);
        integrity.addMark(level, pos, materialState, new ImpactMark(hit.getLocation(), hit.getDirection(), holed));
        ArmorIntegritySavedData.Entry entry = integrity.getEntry(level, pos);
        if (entry != null) syncMarks(level, pos, entry.marks);
        syncIntegrityProgress(level, pos, (int) Math.min(9.0, 10.0 * integrity.damage(level, pos, materialState) / Math.max(1.0E-6, threshold)));
        if (holed && !triggerExplosiveBlockHit(level, pos, state, hit.getDirection())) {
            if (shouldBreakImmediately(materialState, stats, impact, armorToughness, autocannon)
                    || impact > effectiveDuctility(materialState, stats, armorToughness)) {
                level.destroyBlock(pos, false);
            } else {
                TemporaryBlockPassage.phaseForThisTick(level, pos, state);
            }
        }
        return new ImpactResult(outcome, outcome == ImpactResult.KinematicOutcome.STOP);
    }

    /** Toughness left once saved damage is taken off, scaled against the integrity threshold. */
    public static double degradedToughness(double base, double savedDamage, double threshold) {
        if (threshold <= 0.0) return base;
        return base * Math.max(0.0, 1.0 - savedDamage / threshold);
    }

    public static double integrityThreshold(BlockState state, MaterialStats stats, double toughness) {
        return toughness * stats.toughnessMultiplier();
    }

    /** The impact a block takes before it shatters rather than holes: more for ductile, less for brittle material. */
    public static double effectiveDuctility(BlockState state, MaterialStats stats, double toughness) {
        return toughness * (1.0 + stats.ductility()) / (1.0 + stats.brittleness());
    }

    /** Brittle material breaks at once under a big-cannon impact of twice its toughness. */
    public static boolean shouldBreakImmediately(BlockState state, MaterialStats stats, double impact, double toughness, boolean autocannon) {
        return !autocannon && stats.brittleness() > 0.0 && impact > 2.0 * toughness;
    }

    /** An explosive block that a round goes through is removed and explodes; whether it did. */
    public static boolean triggerExplosiveBlockHit(ServerLevel level, BlockPos pos, BlockState state, Direction hitFace) {
        if (!state.is(EXPLOSIVE)) return false;
        level.removeBlock(pos, false);
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        return true;
    }

    /** Sends the marks on a block to the players that see it; the stand-in has no players on other machines. */
    public static void syncMarks(ServerLevel level, BlockPos pos, List<?> marks) {
    }

    /** Sends a block's crack stage (0 to 9) to the players that see it; the stand-in has no players on other machines. */
    public static void syncIntegrityProgress(ServerLevel level, BlockPos pos, int stage) {
    }

    private TBImpactService() {
    }
}
