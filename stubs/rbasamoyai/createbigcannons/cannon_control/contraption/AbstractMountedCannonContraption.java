// Stand-in for rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMountedCannonContraption extends Contraption {
    private static final int MAX_CANNON_LENGTH = 128;

    protected Direction initialOrientation = Direction.NORTH;
    protected BlockPos startPos;
    protected int frontExtensionLength;
    protected int backExtensionLength;

    public static int getMaxCannonLength() {
        return MAX_CANNON_LENGTH;
    }

    public static AssemblyException cannonTooLarge() {
        return new AssemblyException(Component.translatable("exception.createbigcannons.cannon_mount.cannonTooLarge"));
    }

    public Direction initialOrientation() {
        return this.initialOrientation;
    }

    public BlockPos getStartPos() {
        return this.startPos;
    }

    /** One block wide, running from the back extension behind the anchor to the front extension ahead of it along the cannon's facing. */
    protected AABB createBoundsFromExtensionLengths() {
        boolean positive = this.initialOrientation.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        double min = -(positive ? this.backExtensionLength : this.frontExtensionLength);
        double max = (positive ? this.frontExtensionLength : this.backExtensionLength) + 1;
        return switch (this.initialOrientation.getAxis()) {
            case X -> new AABB(min, 0, 0, max, 1, 1);
            case Y -> new AABB(0, min, 0, 1, max, 1);
            case Z -> new AABB(0, 0, min, 1, 1, max);
        };
    }

    /** Saves the cannon's orientation and breech position with the structure. */
    @Override
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag tag = super.writeNBT(registries, spawnPacket);
        tag.putInt("InitialOrientation", this.initialOrientation.get3DDataValue());
        if (this.startPos != null) tag.put("StartPos", NbtUtils.writeBlockPos(this.startPos));
        tag.putInt("FrontExtensionLength", this.frontExtensionLength);
        tag.putInt("BackExtensionLength", this.backExtensionLength);
        return tag;
    }

    @Override
    public void readNBT(Level level, CompoundTag tag, boolean clientData) {
        super.readNBT(level, tag, clientData);
        this.initialOrientation = tag.contains("InitialOrientation") ? Direction.from3DDataValue(tag.getInt("InitialOrientation")) : Direction.NORTH;
        this.startPos = NbtUtils.readBlockPos(tag, "StartPos").orElse(null);
        this.frontExtensionLength = tag.getInt("FrontExtensionLength");
        this.backExtensionLength = tag.getInt("BackExtensionLength");
    }

    public void tick(Level level, PitchOrientedContraptionEntity entity) {
    }

    /** Fires one shot of what the cannon holds, as its mount asks; a cannon with nothing to fire does nothing. */
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
    }

    /** Sends a fired projectile out of the centre of the local muzzle block, along the bore from the start position, at the given speed. */
    protected void launch(ServerLevel level, PitchOrientedContraptionEntity entity, Projectile projectile, BlockPos muzzle, float speed) {
        Vec3 back = entity.toGlobalVector(Vec3.atCenterOf(this.startPos), 0);
        Vec3 forward = entity.toGlobalVector(Vec3.atCenterOf(this.startPos.relative(this.initialOrientation)), 0).subtract(back);
        projectile.setPos(entity.toGlobalVector(Vec3.atCenterOf(muzzle), 0));
        projectile.shoot(forward.x, forward.y, forward.z, speed, 0);
        level.addFreshEntity(projectile);
    }

    public void animate() {
    }
}
