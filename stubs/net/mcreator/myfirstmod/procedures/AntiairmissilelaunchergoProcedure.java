// Stand-in for the missile mod's (mianbaos_modernwarfare) AntiairmissilelaunchergoProcedure (not served by any registry): the air-defense launcher fire this mod calls by reflection and hooks with a mixin.
package net.mcreator.myfirstmod.procedures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AntiairmissilelaunchergoProcedure {
    /**
     * Launches one round: a launcher with an inventory fires the portableantiairmissile_2 in its slot 0 as
     * portableantiairmissiletanshe_2, one without counts its rounds in missileammo and fires antiairmissiletanshe.
     * The missile leaves 2.6 blocks ahead of the launcher's centre along its facing (north without one) at 2
     * blocks a tick (AntitankLauncherFire.alongFacing), and one round is taken. Nothing happens without a round or with that entity type unregistered.
     */
    public static void execute(LevelAccessor world, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        if (!(world instanceof ServerLevel level) || !(level.getBlockEntity(pos) instanceof BlockEntity launcher)) return;
        boolean slot = launcher instanceof Container container && container.getContainerSize() > 0;
        ItemStack round = slot ? ((Container) launcher).getItem(0) : ItemStack.EMPTY;
        double legacy = launcher.getPersistentData().getDouble("missileammo");
        if (slot ? !BuiltInRegistries.ITEM.getKey(round.getItem()).getPath().equals("portableantiairmissile_2")
                : legacy < 1) return;
        Entity missile = AntitankLauncherFire.alongFacing(level, pos, 2.6,
                slot ? "portableantiairmissiletanshe_2" : "antiairmissiletanshe", 2.0F);
        if (missile == null) return;
        level.addFreshEntity(missile);
        if (slot) ((Container) launcher).removeItem(0, 1);
        else launcher.getPersistentData().putDouble("missileammo", legacy - 1);
        launcher.setChanged();
    }
}
