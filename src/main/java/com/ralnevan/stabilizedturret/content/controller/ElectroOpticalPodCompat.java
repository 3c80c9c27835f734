/*
 * Adapts an electro-optical pod block from another mod. It recognises three pod block ids,
 * computes the pod's camera position and facing direction in world space, and reads or steers the
 * rotating head of the standard pod through an API class loaded by name. Positions and directions
 * are worked out in the block's local frame and then projected out of any Sable sub-level, so a
 * pod on a moving structure reports world coordinates. When reflection fails, directions fall back
 * to the block state's horizontal facing and steering does nothing. Only the base id has a movable
 * head; the two numbered variants keep a fixed facing and a camera one block ahead.
 */
package com.ralnevan.stabilizedturret.content.controller;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class ElectroOpticalPodCompat {
    /**
     * The only id treated as having a movable head and a camera at the block centre. The
     * hasMovableHead check and the camera placement compare against this id alone.
     */
    private static final ResourceLocation POD_ID = ResourceLocation.fromNamespaceAndPath(
        "mianbaos_modernwarfare", "electroopticalpod");
    /**
     * Membership set that isPod uses to recognise all three pod variants.
     */
    private static final Set<ResourceLocation> POD_IDS = Set.of(
        POD_ID,
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "electroopticalpod_2"),
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "electroopticalpod_3")
    );
    /**
     * Resolved by name on every findController call; the class is not cached.
     */
    private static final String API_CLASS = "net.mcreator.myfirstmod.api.ElectroOpticalPodApi";

    public static boolean isPod(Level level, BlockPos pos) {
        // A null level counts as "not a pod" instead of being dereferenced.
        return level != null && isPod(level.getBlockState(pos));
    }

    public static boolean isPod(BlockState state) {
        return state != null && POD_IDS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /** Only the standard EO Pod has the rotating optical head. */
    private static boolean hasMovableHead(BlockEntity pod) {
        return POD_ID.equals(BuiltInRegistries.BLOCK.getKey(pod.getBlockState().getBlock()));
    }

    /**
     * World position of the pod's camera, falling back to the block state when
     * no pod block entity is present.
     */
    @Nullable
    public static Vec3 worldPosition(Level level, BindingRef ref) {
        // Rejects a reference that points at a different level, as well as a position whose
        // current block is not a pod.
        if (level == null || ref == null || !ref.isSameTarget(level) || !isPod(level.getBlockState(ref.pos()))) {
            return null;
        }
        // Uses the block entity when it resolves, and otherwise works the same position out from
        // the block state alone.
        BlockEntity pod = resolvePod(level, ref);
        return pod == null
            ? cameraWorldPosition(level, ref.pos(), level.getBlockState(ref.pos()))
            : cameraWorldPosition(pod);
    }

    /**
     * Camera position in world space. The standard pod's camera sits at the
     * block centre; the other pod variants place it one block ahead along
     * their facing.
     */
    @Nullable
    public static Vec3 cameraWorldPosition(BlockEntity pod) {
        if (pod == null || pod.getLevel() == null
            || !POD_IDS.contains(BuiltInRegistries.BLOCK.getKey(pod.getBlockState().getBlock()))) {
            return null;
        }
        return cameraWorldPosition(pod.getLevel(), pod.getBlockPos(), pod.getBlockState());
    }

    private static Vec3 cameraWorldPosition(Level level, BlockPos pos, BlockState state) {
        Vec3 localPosition = Vec3.atCenterOf(pos);
        // Non-standard variants shift one block along the horizontal facing. For example, a block
        // at (10,64,-3) facing east gives (11.5,64.5,-2.5) instead of the centre (10.5,64.5,-2.5).
        if (!POD_ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            Direction facing = baseFacing(state);
            // The optical entity lies one block ahead on the block's facing.
            localPosition = localPosition.add(facing.getStepX(), 0.0, facing.getStepZ());
        }
        // Converts the local position into world coordinates when the pod sits inside a sub-level.
        return Sable.HELPER.projectOutOfSubLevel(level, localPosition);
    }

    /** Fixed forward direction on the block's facing axis. */
    @Nullable
    public static Vec3 baseWorldDirection(Level level, BindingRef ref) {
        BlockEntity pod = resolvePod(level, ref);
        if (pod == null) {
            if (level == null || ref == null || !ref.isSameTarget(level) || !isPod(level.getBlockState(ref.pos()))) {
                return null;
            }
            BlockState state = level.getBlockState(ref.pos());
            Direction facing = baseFacing(state);
            Vec3 localOrigin = Vec3.atCenterOf(ref.pos());
            Vec3 localForward = localOrigin.add(facing.getStepX(), 0.0, facing.getStepZ());
            // Projecting two points and taking their difference carries the sub-level's rotation
            // into the direction. A squared length under 1e-8 is treated as having no direction,
            // which returns null.
            Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(level, localOrigin);
            Vec3 worldForward = Sable.HELPER.projectOutOfSubLevel(level, localForward);
            Vec3 direction = worldForward.subtract(worldOrigin);
            return direction.lengthSqr() < 1.0E-8 ? null : direction.normalize();
        }
        // Prefers the controller's horizontal base facing and falls back to the block state's
        // FACING, as the baseFacing(BlockEntity) overload does.
        Direction facing = baseFacing(pod);
        Vec3 localOrigin = Vec3.atCenterOf(pod.getBlockPos());
        Vec3 localForward = localOrigin.add(facing.getStepX(), 0.0, facing.getStepZ());
        Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(pod.getLevel(), localOrigin);
        Vec3 worldForward = Sable.HELPER.projectOutOfSubLevel(pod.getLevel(), localForward);
        Vec3 direction = worldForward.subtract(worldOrigin);
        return direction.lengthSqr() < 1.0E-8 ? null : direction.normalize();
    }

    /** Current optical direction, including the model's yaw and pitch. */
    @Nullable
    public static Vec3 modelWorldDirection(Level level, BindingRef ref) {
        // Falls back to the fixed base direction when no pod entity resolves, when the head cannot
        // move, when no controller is found, or when any reflective call fails.
        BlockEntity pod = resolvePod(level, ref);
        if (pod == null) {
            return baseWorldDirection(level, ref);
        }
        if (pod.getLevel() == null) {
            return null;
        }
        if (!hasMovableHead(pod)) {
            return baseWorldDirection(level, ref);
        }
        try {
            Object controller = findController(pod.getLevel(), pod.getBlockPos());
            if (controller == null) {
                return baseWorldDirection(level, ref);
            }
            // A result that is not a Direction throws ClassCastException, which the
            // RuntimeException catch turns into the fallback.
            Direction base = (Direction) controller.getClass().getMethod("getBaseFacing").invoke(controller);
            double yaw = Math.toRadians(((Number) controller.getClass().getMethod("getYawDegrees").invoke(controller)).doubleValue());
            double pitch = Math.toRadians(((Number) controller.getClass().getMethod("getPitchDegrees").invoke(controller)).doubleValue());
            // Right is (forward.z, 0, -forward.x). Facing north, forward is (0,0,-1) and right is
            // (-1,0,0), so a yaw of 90 degrees points toward -x. Pitch tilts upward: yaw 0 with
            // pitch 30 gives about (0,0.5,-0.866). pointModelAt inverts this same convention.
            Vec3 forward = new Vec3(base.getStepX(), 0.0, base.getStepZ()).normalize();
            Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
            Vec3 horizontal = forward.scale(Math.cos(yaw)).add(right.scale(Math.sin(yaw)));
            Vec3 localDirection = horizontal.scale(Math.cos(pitch)).add(0.0, Math.sin(pitch), 0.0);
            Vec3 localOrigin = Vec3.atCenterOf(pod.getBlockPos());
            Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(pod.getLevel(), localOrigin);
            // The head direction is projected the same way as the base direction, by projecting
            // origin and origin plus direction and taking their difference.
            Vec3 worldForward = Sable.HELPER.projectOutOfSubLevel(pod.getLevel(), localOrigin.add(localDirection));
            Vec3 direction = worldForward.subtract(worldOrigin);
            return direction.lengthSqr() < 1.0E-8 ? null : direction.normalize();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return baseWorldDirection(level, ref);
        }
    }

    /**
     * Orient only the optical head: uses {@code setRotationDegrees}, then sets
     * the pitch directly if the controller did not apply it.
     */
    public static void pointModelAt(Level level, BindingRef ref, Vec3 worldDirection) {
        // A zero-length direction is ignored before any reflective work is done.
        if (worldDirection.lengthSqr() < 1e-8) {
            return;
        }
        BlockEntity pod = resolvePod(level, ref);
        if (pod == null || pod.getLevel() == null) {
            return;
        }
        if (!hasMovableHead(pod)) {
            return;
        }
        try {
            Object controller = findController(pod.getLevel(), pod.getBlockPos());
            if (controller == null) {
                return;
            }
            Direction base = (Direction) controller.getClass().getMethod("getBaseFacing").invoke(controller);
            Vector3d local = new Vector3d(worldDirection.x, worldDirection.y, worldDirection.z);
            // Converts the world direction into the sub-level's local frame, so yaw and pitch are
            // measured against the pod's own facing. A pod outside a sub-level, or in a removed
            // one, uses the world direction unchanged.
            SubLevel containing = Sable.HELPER.getContaining(pod);
            if (containing != null && !containing.isRemoved()) {
                containing.logicalPose().transformNormalInverse(local);
            }
            if (local.lengthSquared() < 1e-8) {
                return;
            }
            local.normalize();

            float currentYaw = ((Number) controller.getClass()
                .getMethod("getYawDegrees")
                .invoke(controller)).floatValue();
            Vector3d forward = new Vector3d(base.getStepX(), 0, base.getStepZ()).normalize();
            double horizontalLength = Math.sqrt(local.x * local.x + local.z * local.z);
            // For a nearly vertical target the horizontal part collapses. Horizontal then falls
            // back to forward and the yaw keeps its current value, so aiming straight up or down
            // does not snap the head around.
            Vector3d horizontal = horizontalLength < 1.0e-8
                ? new Vector3d(forward)
                : new Vector3d(local.x / horizontalLength, 0.0, local.z / horizontalLength);
            // crossY and the dot product give the signed angle from forward to the target, in the
            // same convention as modelWorldDirection. For example, facing north with a target
            // toward -x, crossY is 1 and the dot is 0, which gives a yaw of 90.
            double crossY = forward.z * horizontal.x - forward.x * horizontal.z;
            float principalYaw = horizontalLength < 1.0e-6
                ? currentYaw
                : Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(crossY, forward.dot(horizontal))));
            // Pitch is measured from the horizontal plane. A local direction of (0,1,-1), for
            // example, gives 45 degrees.
            float principalPitch = (float) Math.toDegrees(Math.atan2(local.y, horizontalLength));

            float yaw = Mth.wrapDegrees(principalYaw);
            float pitch = Mth.clamp(principalPitch, -90.0F, 90.0F);
            // Skips the setter when both angles are already within 0.05 degrees. The yaw
            // difference is wrapped, so 179.98 and -179.99 count as close.
            if (Math.abs(Mth.wrapDegrees(yaw - currentYaw)) < 0.05F
                && Math.abs(pitch - ((Number) controller.getClass()
                    .getMethod("getPitchDegrees")
                    .invoke(controller)).floatValue()) < 0.05F) {
                return;
            }

            Method setter = controller.getClass()
                .getMethod("setRotationDegrees", float.class, float.class);
            setter.invoke(controller, yaw, pitch);
            // Reads the pitch back after setRotationDegrees and sets it directly only if the
            // controller left it more than 0.05 degrees away.
            float appliedPitch = ((Number) controller.getClass()
                .getMethod("getPitchDegrees")
                .invoke(controller)).floatValue();
            if (Math.abs(pitch - appliedPitch) >= 0.05F) {
                controller.getClass()
                    .getMethod("setPitchDegrees", float.class)
                    .invoke(controller, pitch);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Uses the controller's facing only when it is a horizontal Direction, since the math above
     * assumes a flat forward vector.
     */
    private static Direction baseFacing(BlockEntity pod) {
        try {
            Object controller = findController(pod.getLevel(), pod.getBlockPos());
            if (controller != null) {
                Object result = controller.getClass().getMethod("getBaseFacing").invoke(controller);
                if (result instanceof Direction direction && direction.getAxis().isHorizontal()) {
                    return direction;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return baseFacing(pod.getBlockState());
    }

    private static Direction baseFacing(BlockState state) {
        // A state without the FACING property defaults to north.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
            ? state.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;
    }

    @Nullable
    private static BlockEntity resolvePod(Level level, BindingRef ref) {
        // Filters out resolved block entities whose block is not one of the pod ids.
        BlockEntity blockEntity = ref.resolve(level);
        return blockEntity == null || !isPod(blockEntity.getBlockState()) ? null : blockEntity;
    }

    @Nullable
    private static Object findController(Level level, BlockPos pos) throws ReflectiveOperationException {
        Class<?> api = Class.forName(API_CLASS);
        Method find = api.getMethod("findController", BlockGetter.class, BlockPos.class);
        Object result = find.invoke(null, level, pos);
        return result instanceof Optional<?> optional ? optional.orElse(null) : null;
    }

    private ElectroOpticalPodCompat() {}
}
