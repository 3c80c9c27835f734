package com.ralnevan.stabilizedturret.copypoly.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;

/** Builds the world transform of a block, following the pose of the Sable sub-level containing it
 *  (interpolated on the client). */
final class SableEditorBlockTransform {

	static Matrix4d capture(Level level, BlockPos pos, float partialTick) {
		SubLevel body = Sable.HELPER.getContaining(level, pos);
		// Outside any sub-level the transform is just a translation to the block's corner.
		if (body == null)
			return new Matrix4d().translation(pos.getX(), pos.getY(), pos.getZ());
		// Client sub-levels use the interpolated render pose, and others use the logical pose.
		Pose3dc pose = body instanceof ClientSubLevel client
			? client.renderPose(partialTick) : body.logicalPose();
		// The pose is applied before the block offset, so the position is taken in the sub-level's
		// local coordinates.
		return pose.bakeIntoMatrix(new Matrix4d()).translate(pos.getX(), pos.getY(), pos.getZ());
	}
}
