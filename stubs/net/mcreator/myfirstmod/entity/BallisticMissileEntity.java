// Stand-in for the missile mod's (mianbaos_modernwarfare) BallisticMissileEntity (not served by any registry): the launch and flight members this mod calls by reflection.
package net.mcreator.myfirstmod.entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.mcreator.myfirstmod.api.BallisticMissileController;
import net.mcreator.myfirstmod.api.BallisticMissileTelemetry;
import net.mcreator.myfirstmod.api.WeaponBlockDamageApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ballistic missile, docked on its launcher until detached, counting its age from ignition. Once detached and lit
 * it flies straight along its nose at its speed, each tick, as last commanded; it blows up where it is told to
 * detonate.
 */
public class BallisticMissileEntity extends Entity implements BallisticMissileController {
    private BlockPos mountRoot;
    private int launchAge;
    private boolean ignited;
    private final Quaternionf flightRotation = new Quaternionf();

    public BallisticMissileEntity(EntityType<? extends BallisticMissileEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Docks the missile on the launcher whose root block is given; it stands at the root. */
    public void mount(BlockPos root, Direction facing, int orientation) {
        mountRoot = root.immutable();
        setPos(Vec3.atBottomCenterOf(root));
    }

    public void ignite() {
        ignited = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (ignited) launchAge++;
        if (isDocked()) tickDocked();
        else if (ignited) setPos(position().add(getDeltaMovement()));
    }

    /** A docked missile stands still on its launcher. */
    protected void tickDocked() {
        Vec3 mounted = mountedWorldPosition();
        setPos(mounted.x, mounted.y, mounted.z);
        setDeltaMovement(Vec3.ZERO);
    }

    public boolean isDocked() {
        return mountRoot != null;
    }

    /** Ticks since ignition. */
    public int launchAge() {
        return launchAge;
    }

    public Quaternionf renderRotation() {
        return new Quaternionf(flightRotation);
    }

    public void detonateAt(Vec3 impact) {
        level().explode(this, impact.x, impact.y, impact.z, 8.0F,
                WeaponBlockDamageApi.isEnabled(level()) ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        discard();
    }

    public Vec3 mountedWorldPosition() {
        return mountRoot == null ? position() : Vec3.atBottomCenterOf(mountRoot);
    }

    /** Leaves the launcher at the speed it moved along it this tick. */
    void detach() {
        mountRoot = null;
        setDeltaMovement(position().subtract(xo, yo, zo));
    }

    public BallisticMissileTelemetry telemetry() {
        return new BallisticMissileTelemetry(position(), heading(), getDeltaMovement(), ignited, isDocked());
    }

    @Override
    public void setFlightControl(Vec3 direction, double speed) {
        applyFlightDirection(direction);
        applyControlledSpeed(speed);
    }

    /** Turns the nose onto the world direction. */
    void applyFlightDirection(Vec3 direction) {
        flightRotation.rotationTo(new Vector3f(0.0F, 1.0F, 0.0F), direction.toVector3f());
    }

    /** Flies along the nose at the speed, in blocks per tick. */
    void applyControlledSpeed(double speed) {
        setDeltaMovement(heading().scale(speed));
    }

    /** The nose: the model's +Y turned by the flight rotation. */
    private Vec3 heading() {
        Vector3f nose = flightRotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        return new Vec3(nose.x, nose.y, nose.z).normalize();
    }

    void setFlightRotation(Quaternionf rotation) {
        flightRotation.set(rotation);
    }
}
