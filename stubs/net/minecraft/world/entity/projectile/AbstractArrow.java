// Stand-in for Minecraft's AbstractArrow (not served by any registry): an arrow with damage and pickup rules that flies by its velocity until it hits a block or an entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    protected boolean inGround;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Flies one tick unless in the ground (a position inside a solid block is): the path along the
     * velocity ends at the first block it meets, and a pickable entity it can hit before that is hit
     * instead; the hit goes through hitTargetOrDeflectSelf. The arrow moves by its velocity (to the
     * block it hit and stuck in), then drag (0.99, 0.6 in water) and gravity act on it.
     */
    @Override
    public void tick() {
        super.tick();
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir() && !state.getCollisionShape(level(), pos).isEmpty()) inGround = true;
        if (inGround) return;
        Vec3 from = position(), velocity = getDeltaMovement();
        HitResult hit = level().clip(new ClipContext(from, from.add(velocity), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level(), this, from, hit.getLocation(),
                getBoundingBox().expandTowards(velocity).inflate(1.0), this::canHitEntity);
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS) hitTargetOrDeflectSelf(hit);
        if (isRemoved()) return;
        setPos(inGround ? hit.getLocation() : from.add(getDeltaMovement()));
        setDeltaMovement(inGround ? Vec3.ZERO : getDeltaMovement().scale(isInWater() ? 0.6 : 0.99).add(0.0, -getGravity(), 0.0));
    }

    /** A block hit puts the arrow in the ground. */
    @Override
    protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public boolean isInGround() {
        return inGround;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.floorMod(tag.getByte("pickup"), Pickup.values().length)];
        if (tag.contains("damage", 99)) baseDamage = tag.getDouble("damage");
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
