// Stand-in for rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;

public class PitchOrientedContraptionEntity extends AbstractContraptionEntity {
    private ControlPitchContraption controller;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ControlPitchContraption getController() {
        return this.controller;
    }

    /**
     * Turns a local vector as the mount has turned the cannon: raised about the axis across the bore it was assembled
     * along (the entity's pitch, negative up), then turned about the vertical by the entity's yaw.
     */
    @Override
    public Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        if (!(this.contraption instanceof AbstractMountedCannonContraption cannon) || cannon.initialOrientation().getAxis().isVertical())
            return localPos;
        double elevation = Math.toRadians(-Mth.lerp(partialTicks, this.xRotO, this.getXRot()));
        double yaw = Math.toRadians(Mth.rotLerp(partialTicks, this.yRotO, this.getYRot()));
        Direction bore = cannon.initialOrientation();
        double along = localPos.x * bore.getStepX() + localPos.z * bore.getStepZ();
        double raised = along * Math.cos(elevation) - localPos.y * Math.sin(elevation);
        double x = localPos.x + bore.getStepX() * (raised - along), z = localPos.z + bore.getStepZ() * (raised - along);
        double y = along * Math.sin(elevation) + localPos.y * Math.cos(elevation);
        return new Vec3(x * Math.cos(yaw) - z * Math.sin(yaw), y, z * Math.cos(yaw) + x * Math.sin(yaw));
    }

    /** A player's click on a block of the mounted cannon; the stand-in's cannon itself handles none. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand hand) {
        return false;
    }

    /** The mount asks the cannon for a shot: the cannon contraption fires what it holds. */
    public void tryFiringShot() {
        if (this.contraption instanceof AbstractMountedCannonContraption cannon && this.level() instanceof ServerLevel level)
            cannon.fireShot(level, this);
    }

    /** Ticks the mounted cannon. */
    @Override
    protected void tickContraption() {
        super.tickContraption();
        if (this.contraption instanceof AbstractMountedCannonContraption cannon) cannon.tick(this.level(), this);
    }
}
