/*
 * Intercepts cannon projectile impacts on Poly blocks to cut bore holes through their armor and to
 * apply equivalent armor rules. calculate opens a Scope through begin. begin records the
 * projectile, the block position and the force-adjusted velocity as the thread's current Contact.
 * The chosen impact calculation then runs, and its result goes to Scope.complete. On a penetrating
 * result, complete builds a hole along the contact's velocity and perforates each armor block in
 * its footprint that lies in the same sub-level. Closing the scope restores the thread's previous
 * contact, so scopes must close in reverse order of opening, as try-with-resources ensures.
 */
package com.ralnevan.stabilizedturret.content.armor;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.ManagedCannonDamage;
import com.ralnevan.stabilizedturret.copypoly.PolyBlock;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.mixin.PolyArmorProjectileAccessor;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;

/** Bore cutting and equivalent armor for Poly blocks during cannon projectile impacts. */
public final class PolyArmorImpacts {
    private static final class Contact {
        final Entity projectile;
        final BlockPos pos;
        final Vec3 velocity;
        /**
         * Set once the bore for this contact has been cut, so a contact reused by a repeated
         * impact at the same block is not perforated a second time.
         */
        boolean completed;

        Contact(Entity projectile, BlockPos pos, Vec3 velocity) {
            this.projectile = projectile;
            this.pos = pos;
            this.velocity = velocity;
        }
    }

    /**
     * Contact of the impact being calculated on this thread. It is null outside any scope or when
     * the struck block does not use bores, and it is read by active, activeAt and surfaceNormal.
     */
    private static final ThreadLocal<Contact> CURRENT = new ThreadLocal<>();

    public static boolean usesBores(BlockState state) {
        // A configured limit of zero holes per block turns bore cutting off for every Poly block.
        return state.getBlock() instanceof PolyBlock && FireControlSettings.armorMaxHolesPerBlock() > 0;
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    public static boolean activeAt(Level level, BlockPos pos) {
        Contact current = CURRENT.get();
        // Matches only when both the position and the projectile's level agree, so the same
        // coordinates in another level do not count.
        return current != null && current.projectile.level() == level && current.pos.equals(pos);
    }

    public static ImpactResult calculate(
        AbstractCannonProjectile projectile,
        ProjectileContext context,
        BlockState state,
        BlockHitResult hit,
        Supplier<ImpactResult> original
    ) {
        // With both features off, no scope is opened and the thread's contact is left untouched.
        if (!usesBores(state) && !EquivalentArmor.enabled()) {
            return original.get();
        }
        try (Scope scope = begin(projectile, state, hit)) {
            // Autocannon rounds take the armor impact path here unless terminal ballistics is loaded.
            ImpactResult result = ArmorProjectileBores.isAutocannon(projectile) && !ModList.get().isLoaded("cbc_terminal_ballistics")
                ? ArmorAutocannonImpact.calculate(projectile, context, state, hit)
                : original.get();
            // complete runs before the scope closes, so it still sees this contact.
            scope.complete(result, hit);
            return result;
        }
    }

    public static Scope begin(Entity projectile, BlockState state, BlockHitResult hit) {
        Vec3 velocity = projectile.getDeltaMovement();
        if (projectile instanceof AbstractCannonProjectile) {
            // Include the forces acting on the shell in its impact velocity.
            velocity = velocity.add(((PolyArmorProjectileAccessor) projectile)
                .fireControl$forces(projectile.position(), velocity));
        }
        Contact previous = CURRENT.get();
        // A repeat hit by the same projectile on the same block keeps the earlier Contact, with
        // its velocity and completed flag. A block that does not use bores gets a null contact,
        // which hides any outer contact until this scope closes.
        Contact next = usesBores(state)
            ? previous != null && previous.projectile == projectile && previous.pos.equals(hit.getBlockPos())
                ? previous : new Contact(projectile, hit.getBlockPos().immutable(), velocity)
            : null;
        // The previous contact is read before CURRENT is overwritten, so close can restore it.
        Scope scope = new Scope(projectile, CURRENT.get(), next, EquivalentArmor.impact(projectile, hit, velocity));
        CURRENT.set(next);
        return scope;
    }

    public static final class Scope implements AutoCloseable {
        private final Contact previous, contact;
        private final Entity projectile;
        private final EquivalentArmor.Scope equivalent;

        private Scope(Entity projectile, Contact previous, Contact contact, EquivalentArmor.Scope equivalent) {
            this.projectile = projectile;
            this.previous = previous;
            this.contact = contact;
            this.equivalent = equivalent;
        }

        public void complete(Object result, BlockHitResult hit) {
            if (EquivalentArmor.enabled() && result instanceof ImpactResult outcome) {
                // Under equivalent armor, a stop pins the projectile at the hit, and a penetration
                // lets it pass through the hit block.
                if (outcome.kinematics() == ImpactResult.KinematicOutcome.STOP
                    && this.projectile instanceof EquivalentArmorStopAccess access) access.fireControl$pinStop(hit);
                else if (outcome.kinematics() == ImpactResult.KinematicOutcome.PENETRATE)
                    ArmorProjectilePassage.allow(this.projectile, hit.getBlockPos());
            }
            // Bores are cut at most once per contact, only on penetration, and only when managed
            // cannon damage is not blocking terrain.
            if (this.contact == null || this.contact.completed || ManagedCannonDamage.blocksTerrain()
                || !(result instanceof ImpactResult impact)
                || impact.kinematics() != ImpactResult.KinematicOutcome.PENETRATE) return;
            this.contact.completed = true;
            Entity projectile = this.contact.projectile;
            BlockPos pos = this.contact.pos;
            ArmorProjectilePassage.allow(projectile, pos);
            if (!(projectile instanceof AbstractCannonProjectile)
                || !(projectile.level().getBlockEntity(pos) instanceof PolyArmorAccess)) return;
            // Gives the hit point relative to the block's lower corner in the block's own frame;
            // for example, hit (10.5,64.5,11.2) on block (10,64,10) gives (0.5,0.5,1.2).
            Vec3 point = PolyArmorImpacts.localPoint(projectile.level(), pos, hit.getLocation())
                .subtract(Vec3.atLowerCornerOf(pos));
            Vec3 direction = PolyArmorImpacts.localVector(projectile.level(), pos, this.contact.velocity, projectile);
            ArmorHole bore = ArmorHole.along(point, direction, ArmorProjectileBores.width(projectile));
            Level level = projectile.level();
            SubLevel body = Sable.HELPER.getContaining(level, pos);
            // Each cut pairs an offset from the struck block with the part of the hole inside that
            // block. Neighbours in unloaded chunks, in another sub-level or without armor access
            // are skipped.
            for (ArmorBoreFootprint.Cut cut : ArmorBoreFootprint.cuts(bore)) {
                BlockPos target = pos.offset(cut.offset());
                if (!level.hasChunkAt(target) || Sable.HELPER.getContaining(level, target) != body
                    || !(level.getBlockEntity(target) instanceof PolyBlockEntity be)
                    || !(be instanceof PolyArmorAccess armor)) continue;
                ArmorProjectilePassage.allow(projectile, target);
                // Only the server changes damage state, and armorChanged runs only when perforate
                // reports a change; passage is allowed on both sides.
                if (!level.isClientSide && armor.fireControl$armorDamage().perforate(be.poly(), cut.hole()))
                    armor.fireControl$armorChanged();
            }
        }

        @Override
        public void close() {
            this.equivalent.close();
            if (this.previous == null) CURRENT.remove();
            else CURRENT.set(this.previous);
        }
    }

    /**
     * Returns the point in the frame of the block's sub-level. A point within 2 blocks of the
     * block's lower corner on every axis is treated as already in that frame and returned
     * unchanged. Otherwise it is inverse-transformed by the sub-level pose, or returned as is when
     * the block has no sub-level. Callers subtract the corner themselves.
     */
    public static Vec3 localPoint(Level level, BlockPos pos, Vec3 point) {
        Vec3 local = point.subtract(Vec3.atLowerCornerOf(pos));
        if (Math.abs(local.x) < 2.0 && Math.abs(local.y) < 2.0 && Math.abs(local.z) < 2.0) return point;
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        return body == null ? point : body.logicalPose().transformPositionInverse(point);
    }

    /**
     * Rotates the vector into the block's sub-level frame only when the projectile's block
     * position lies outside that sub-level; otherwise the vector is returned unchanged.
     */
    public static Vec3 localVector(Level level, BlockPos pos, Vec3 vector, Entity projectile) {
        SubLevel body = Sable.HELPER.getContaining(level, pos);
        if (body != null && Sable.HELPER.getContaining(level, projectile.blockPosition()) != body)
            return body.logicalPose().transformNormalInverse(vector);
        return vector;
    }

    /**
     * Returns a world-space surface normal for a hit on a Poly block. It is null when there is no
     * Poly block entity, when a plain hit has no current contact, or when the probe crosses no
     * mesh face.
     */
    public static Vec3 surfaceNormal(Level level, BlockHitResult hit) {
        if (!(level.getBlockEntity(hit.getBlockPos()) instanceof PolyBlockEntity be)) return null;
        if (hit instanceof ArmorHitResult exact) {
            SubLevel body = Sable.HELPER.getContaining(level, hit.getBlockPos());
            return body == null ? exact.normal() : body.logicalPose().transformNormal(exact.normal());
        }
        Contact current = CURRENT.get();
        if (current == null) return null;
        Vec3 local = localPoint(level, hit.getBlockPos(), hit.getLocation())
            .subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        Vec3 dir = localVector(level, hit.getBlockPos(), current.velocity, current.projectile).normalize();
        ArmorMesh mesh = ((PolyArmorAccess) be).fireControl$armorDamage().mesh(be.poly());
        // Probes a segment centred on the local hit point along the normalized travel direction,
        // 0.25 to either side, and uses the crossing that clip reports.
        ArmorMesh.Hit cross = mesh.clip(local.subtract(dir.scale(.25)), local.add(dir.scale(.25)));
        if (cross == null) return null;
        SubLevel body = Sable.HELPER.getContaining(level, hit.getBlockPos());
        return body == null ? cross.normal() : body.logicalPose().transformNormal(cross.normal());
    }

    private PolyArmorImpacts() {}
}
