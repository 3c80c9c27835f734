// Stand-in for Minecraft's AbstractArrow (not served by any registry): an arrow with damage and pickup rules; flight is not simulated.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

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

    /** Flight is not simulated: the arrow only notices when its position is inside a solid block, and is in the ground then. */
    @Override
    public void tick() {
        super.tick();
        BlockPos pos = blockPosition();
        BlockState state = level().getBlockState(pos);
        if (!state.isAir() && !state.getCollisionShape(level(), pos).isEmpty()) inGround = true;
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
