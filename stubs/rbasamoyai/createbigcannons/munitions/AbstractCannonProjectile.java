// Stand-in for rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.munitions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;
import rbasamoyai.createbigcannons.munitions.config.components.EntityDamagePropertiesComponent;
import rbasamoyai.createbigcannons.utils.CBCUtils;

public abstract class AbstractCannonProjectile extends Projectile {
    private static final BallisticPropertiesComponent NO_BALLISTICS =
            new BallisticPropertiesComponent(0.0, 0.0, false, 0.0F, 0.0F, 0.0F, 0.0F);
    private static final int MAX_BLOCKS_PER_TICK = 64;
    private static final EntityDamagePropertiesComponent NO_DAMAGE =
            new EntityDamagePropertiesComponent(0.0F, false, false, false, 0.0F);

    protected Vec3 nextVelocity;
    protected boolean removeNextTick;
    public float massLost;
    private float projectileMass;
    private boolean inGround;
    private Vec3 groundPos;
    private Vec3 pathEnd = Vec3.ZERO;
    private Vec3 orientation = Vec3.ZERO;
    private final Map<Entity, Integer> untouchableEntities = new HashMap<>();

    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level) {
        super(type, level);
    }

    protected BallisticPropertiesComponent getBallisticProperties() {
        return NO_BALLISTICS;
    }

    public EntityDamagePropertiesComponent getDamageProperties() {
        return NO_DAMAGE;
    }

    public DamageSource getEntityDamage(Entity target) {
        return this.level().damageSources().source(DamageTypes.GENERIC, this, this.getOwner());
    }

    public ItemStack getItem() {
        return ItemStack.EMPTY;
    }

    protected Vec3 getForces(Vec3 position, Vec3 velocity) {
        return Vec3.ZERO;
    }

    /** Gravity is the round's ballistic gravity (negative: downward). */
    @Override
    protected double getDefaultGravity() {
        return this.getBallisticProperties().gravity();
    }

    public double getDragForce() {
        return this.getBallisticProperties().drag();
    }

    /**
     * Flies one tick: the path along the velocity is clipped against the blocks it crosses
     * (clipAndDamage), the round moves to where the path ends and the forces act on its next
     * velocity. A round at rest in a block stays there; a round its impact removed goes next tick.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.removeNextTick) {
            this.discard();
            return;
        }
        Vec3 velocity = this.getDeltaMovement();
        this.pathEnd = this.inGround ? this.position() : this.position().add(velocity);
        this.nextVelocity = null;
        this.clipAndDamage();
        this.setPos(this.pathEnd);
        Vec3 next = this.nextVelocity == null ? velocity : this.nextVelocity;
        this.setDeltaMovement(this.inGround ? Vec3.ZERO : next.add(this.getForces(this.position(), next)));
    }

    /**
     * Each block the path meets asks calculateBlockPenetration what happens, and onImpact hears
     * of it: the round goes on through the block (PENETRATE), turns off its surface with its
     * velocity mirrored in the surface normal (BOUNCE), or comes to rest at the contact (STOP).
     */
    protected void clipAndDamage() {
        Vec3 velocity = this.getDeltaMovement();
        Vec3 start = this.position();
        // The stand-in's cannon mod runs with its default setting: projectiles may damage blocks.
        ProjectileContext context = new ProjectileContext(this, CBCCfgMunitions.GriefState.ALL_DAMAGE);
        for (int blocks = 0; blocks < MAX_BLOCKS_PER_TICK && !start.equals(this.pathEnd); blocks++) {
            BlockHitResult hit = this.level().clip(new ClipContext(start, this.pathEnd, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            if (hit.getType() == HitResult.Type.MISS) return;
            BlockState state = this.level().getBlockState(hit.getBlockPos());
            ImpactResult impact = this.calculateBlockPenetration(context, state, hit);
            this.onImpact(hit, impact, context);
            if (impact.shouldRemove()) this.removeNextTick = true;
            switch (impact.kinematics()) {
                // A path that starts inside a block's shape does not meet it again.
                case PENETRATE -> start = hit.getLocation().add(velocity.normalize().scale(1.0E-4));
                case BOUNCE -> {
                    Vec3 normal = CBCUtils.getSurfaceNormalVector(this.level(), hit);
                    this.nextVelocity = velocity.subtract(normal.scale(2.0 * velocity.dot(normal)));
                    this.pathEnd = hit.getLocation();
                    return;
                }
                case STOP -> {
                    this.pathEnd = hit.getLocation();
                    this.inGround = true;
                    this.groundPos = this.pathEnd;
                    return;
                }
            }
        }
    }

    /** A round lodged in the ground whose block is gone drops out of it. */
    public void startFalling() {
        this.inGround = false;
        this.groundPos = null;
    }

    protected ImpactResult calculateBlockPenetration(ProjectileContext context, BlockState state, BlockHitResult hit) {
        return new ImpactResult(ImpactResult.KinematicOutcome.STOP, true);
    }

    protected boolean onImpact(HitResult result, ImpactResult impact, ProjectileContext context) {
        return false;
    }

    protected boolean canHitSurface() {
        return false;
    }

    public Vec3 getOrientation() {
        return this.orientation;
    }

    public void setOrientation(Vec3 orientation) {
        this.orientation = orientation;
    }

    public boolean isInGround() {
        return this.inGround;
    }

    public void setGroundPos(Vec3 groundPos) {
        this.groundPos = groundPos;
    }

    public float getProjectileMass() {
        return this.projectileMass;
    }

    public void setProjectileMass(float projectileMass) {
        this.projectileMass = projectileMass;
    }

    public void addUntouchableEntity(Entity entity, int ticks) {
        this.untouchableEntities.put(entity, ticks);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("ProjectileMass", this.projectileMass);
        tag.putBoolean("InGround", this.inGround);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        this.projectileMass = tag.getFloat("ProjectileMass");
        this.inGround = tag.getBoolean("InGround");
    }

    public record ImpactResult(KinematicOutcome kinematics, boolean shouldRemove) {
        public enum KinematicOutcome {
            PENETRATE, STOP, BOUNCE
        }
    }
}
