// Stand-in for the launch that the missile mod's (mianbaos_modernwarfare) anti-tank and air-defense launcher fire procedures share (not served by any registry).
package net.mcreator.myfirstmod.procedures;

import net.mcreator.myfirstmod.remote.RemoteWeaponStationFireService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

final class AntitankLauncherFire {
    private static final float MISSILE_SPEED = 2.5F;

    private AntitankLauncherFire() {
    }

    /**
     * The missile (the missile mod's entity with this id), muzzleOffset blocks from the launcher's centre along its
     * horizontal facing (north without one), flying along that facing at this speed; null when its type is not
     * registered.
     */
    static Entity alongFacing(ServerLevel level, BlockPos pos, double muzzleOffset, String missile, float speed) {
        BlockState state = level.getBlockState(pos);
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        Vec3 direction = Vec3.atLowerCornerOf(facing.getNormal());
        return RemoteWeaponStationFireService.aimed(level, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", missile),
                Vec3.atCenterOf(pos).add(direction.scale(muzzleOffset)), direction, speed);
    }

    /**
     * Takes one round from the launcher at (x, y, z) and launches a missile from its muzzle, muzzleOffset blocks
     * from the block's centre along its horizontal facing (north without one), along that facing: the first
     * missile for an antitankmissile_1 round, the second for an antitankmissile_2 round, which a fourth-type
     * launcher does not take. The round is the slot-0 stack when the launcher is a container, else one of its
     * legacy counters missile1ammo, missile2ammo. Nothing happens without a round or when the missile's entity
     * type is not registered.
     */
    static void fire(LevelAccessor world, double x, double y, double z, double muzzleOffset, boolean fourth,
            String firstMissile, String secondMissile) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!(world instanceof ServerLevel level) || !(level.getBlockEntity(pos) instanceof BlockEntity launcher)) return;
        ItemStack stack = launcher instanceof Container container && container.getContainerSize() > 0 ? container.getItem(0) : null;
        boolean first;
        if (stack != null) {
            ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (stack.isEmpty() || !item.getNamespace().equals("mianbaos_modernwarfare")) return;
            first = item.getPath().equals("antitankmissile_1");
            if (!first && (fourth || !item.getPath().equals("antitankmissile_2"))) return;
        } else {
            first = launcher.getPersistentData().getDouble("missile1ammo") >= 1;
            if (!first && (fourth || launcher.getPersistentData().getDouble("missile2ammo") < 1)) return;
        }
        Entity missile = alongFacing(level, pos, muzzleOffset, first ? firstMissile : secondMissile, MISSILE_SPEED);
        if (missile == null) return;
        if (stack != null) {
            stack.shrink(1);
        } else {
            String counter = first ? "missile1ammo" : "missile2ammo";
            launcher.getPersistentData().putDouble(counter, launcher.getPersistentData().getDouble(counter) - 1);
        }
        launcher.setChanged();
        level.addFreshEntity(missile);
    }
}
