/*
 * A medium cannon shell built on the APFSDS projectile, with near-unbounded damage, drag-only
 * flight and a 200-tick lifetime. Each clipAndDamage call traces the segment to the next position.
 * It clears blocks when block damage is enabled and passes every living entity it touches to
 * AnnihilationEntityRemoval.hit, first in world space and then again in the local frame of each
 * sub-level the segment crosses. The expiry is fixed lazily the first time it is read, saved to
 * NBT, and enforced both here in tick and by AnnihilationLifecycle.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.apfsds.APFSDSMediumcannonProjectile;

public final class AnnihilationProjectile extends StabilizedApfsdsProjectile {

    /**
     * The same magnitude that AnnihilationEntityRemoval.hit applies directly.
     */
    public static final float DAMAGE = 2.1E09F;

    /**
     * 200 ticks is 10 seconds at the standard 20 ticks per second.
     */
    public static final int LIFETIME_TICKS = 200;

    private static final String EXPIRY_TAG = "AnnihilationExpiryTick";
    /**
     * A single damage component built around DAMAGE and shared by every instance.
     */
    private static final EntityDamagePropertiesComponent ENTITY_DAMAGE = new EntityDamagePropertiesComponent(
            DAMAGE, false, true, true, 0.0F);
    private static final BallisticPropertiesComponent BALLISTICS = new BallisticPropertiesComponent(0.0, 0.01, false,
            10.0F, Float.MAX_VALUE, Float.MAX_VALUE, 0.0F);

    /**
     * Long.MIN_VALUE marks an expiry that has not been assigned yet.
     */
    private long expiryTick = Long.MIN_VALUE;

    public AnnihilationProjectile(final EntityType<? extends APFSDSMediumcannonProjectile> type, final Level level) {
        super(type, level);
    }

    @Override
    public ItemStack getItem() {
        // Reports the plain APFSDS round as its item, not the annihilation round.
        return ModCbcContent.APFSDS_MEDIUM_CANNON_ROUND.get().getDefaultInstance();
    }

    @Override
    public EntityDamagePropertiesComponent getDamageProperties() {
        return ENTITY_DAMAGE;
    }

    @Override
    protected BallisticPropertiesComponent getBallisticProperties() {
        return BALLISTICS;
    }

    /**
     * Vec3.normalize returns the zero vector for a near-zero velocity, so a shell at rest gets no
     * force instead of NaN.
     */
    @Override
    protected Vec3 getForces(final Vec3 position, final Vec3 velocity) {
        // Only drag along the direction of travel.
        return velocity.normalize().scale(-this.getDragForce());
    }

    public long expiryTick() {
        // Assigned on the first read from any caller (tick, save or join). For example, a first
        // read at game time 1000 fixes the expiry at 1200.
        if (this.expiryTick == Long.MIN_VALUE) {
            this.expiryTick = this.level().getGameTime() + LIFETIME_TICKS;
        }
        return this.expiryTick;
    }

    @Override
    public void tick() {
        // Expiry follows the server's game time.
        if (!this.level().isClientSide && this.level().getGameTime() >= this.expiryTick()) {
            // Expiry is checked only on the server; the client copy goes away when the server
            // discards the entity.
            this.discard();
            return;
        }
        super.tick();
    }

    @Override
    protected void clipAndDamage() {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        final Vec3 from = this.position();
        final Vec3 velocity = this.getDeltaMovement();
        // The end point is the position plus velocity plus half the force. For example, velocity
        // (10,0,0) with a drag force of 2 gives a force of (-2,0,0) and an end point at from +
        // (9,0,0).
        final Vec3 to = from.add(velocity).add(this.getForces(from, velocity).scale(0.5D));
        // A non-finite end point cannot be traced, so the shell is discarded instead.
        if (!finite(from) || !finite(to)) {
            this.discard();
            return;
        }
        eraseSegment(level, from, to);

        // Repeat the sweep in the local space of every sub-level the segment crosses.
        final ArrayList<SubLevel> bodies = new ArrayList<>();
        // The query box is inflated by 0.2. Matches are collected first, and each body is checked
        // for removal before its own sweep.
        for (final SubLevel body : SubLevelContainer.getContainer(level)
                .queryIntersecting(new BoundingBox3d(new AABB(from, to).inflate(0.2D)))) {
            bodies.add(body);
        }
        for (final SubLevel body : bodies) {
            if (!body.isRemoved()) {
                // The inverse pose maps the world endpoints into the sub-level's local
                // coordinates, so the block and entity queries address that sub-level's contents.
                eraseSegment(level, body.logicalPose().transformPositionInverse(from),
                        body.logicalPose().transformPositionInverse(to));
            }
        }
    }

    private void eraseSegment(final ServerLevel level, final Vec3 from, final Vec3 to) {
        // Block clearing depends on the config setting, but entity hits happen either way.
        if (FireControlSettings.weaponBlockDamageEnabled()) {
            BlockGetter.traverseBlocks(from, to, level, (world, pos) -> {
                // Skips positions outside the build height, in unloaded chunks, or already air.
                // Returning null makes traverseBlocks keep going, so every block on the line is
                // visited.
                if (world.isOutsideBuildHeight(pos)
                        || !world.hasChunkAt(pos)
                        || world.getBlockState(pos).isAir()) {
                    return null;
                }
                final BlockPos immutablePos = pos.immutable();
                // Clear the block entity first, then the block itself without drops.
                world.removeBlockEntity(immutablePos);
                world.setBlock(immutablePos, Blocks.AIR.defaultBlockState(), 35);
                return null;
            }, world -> null);
        }

        // Living targets (or the parents of part entities) whose widened box the segment touches.
        final double radius = this.getBbWidth() * 0.5D;
        // A coarse box, one block wider than the half-width, gathers candidates; the exact clip
        // test below decides which ones are hit.
        final AABB sweep = new AABB(from, to).inflate(radius + 1.0D);
        for (final Entity candidate : level.getEntities(this, sweep, entity -> !entity.isRemoved())) {
            // A part entity is resolved to its parent so that multipart mobs are hit as one
            // entity, but the hit test still uses the part's own box.
            final Entity target = candidate instanceof PartEntity<?> part ? part.getParent() : candidate;
            // Skips non-living entities, the shooter, and any parent that is already removed.
            if (!(target instanceof LivingEntity) || target == this.getOwner() || target.isRemoved()) {
                continue;
            }
            final AABB bounds = candidate.getBoundingBox().inflate(radius);
            // contains(from) covers a segment that starts inside the box, where clip may report
            // nothing.
            if (bounds.contains(from) || bounds.clip(from, to).isPresent()) {
                // One target can be hit by several sweeps in the same tick; hit returns early once
                // the target is dead or removed.
                AnnihilationEntityRemoval.hit(level, target, this.getEntityDamage(target));
            }
        }
    }

    private static boolean finite(final Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Calling expiryTick() rather than reading the field means the saved value is never the
        // unassigned marker.
        tag.putLong(EXPIRY_TAG, this.expiryTick());
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the tag the expiry goes back to the marker, so it becomes the load-time game
        // time plus 200 on its first read.
        this.expiryTick = tag.contains(EXPIRY_TAG) ? tag.getLong(EXPIRY_TAG) : Long.MIN_VALUE;
    }
}
