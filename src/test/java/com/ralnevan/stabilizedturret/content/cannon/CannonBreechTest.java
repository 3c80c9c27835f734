package com.ralnevan.stabilizedturret.content.cannon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationEntityRemoval;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationProjectile;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

class CannonBreechTest {
    static final EntityType<PitchOrientedContraptionEntity> MOUNTED =
            EntityType.Builder.<PitchOrientedContraptionEntity>of(PitchOrientedContraptionEntity::new, MobCategory.MISC).build("mounted_cannon");

    @Test
    void eachBreechKicksBackAlongItsFacingWhenFiredAndReturnsOverTheContraptionTicks() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        Map<Block, Class<?>> breeches = Map.of(
                ModCbcContent.MEDIUM_CANNON_BREECH.get(), MediumCannonBreechBlockEntity.class,
                ModCbcContent.MZ_CANNON_BREECH.get(), MzCannonBreechBlockEntity.class,
                ModCbcContent.AZ_CANNON_BREECH.get(), AzCannonBreechBlockEntity.class,
                ModCbcContent.TYPE_10_CANNON_BREECH.get(), Type10CannonBreechBlockEntity.class);
        BlockPos pos = new BlockPos(5070, 64, 0);
        var cannon = new PitchOrientedContraptionEntity(MOUNTED, level);
        for (var breech : breeches.entrySet()) {
            try {
                level.setBlockAndUpdate(pos, breech.getKey().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
                var entity = level.getBlockEntity(pos);
                assertInstanceOf(breech.getValue(), entity);
                var recoil = (YuushyaCannonRecoilAnimation) entity;
                assertEquals(0F, recoil.stabilizedTurret$getRecoilOffset(0F));

                // The cannon mod calls handleFiring on a shot, then ticks the breech with its contraption.
                ((riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity) entity).handleFiring();
                assertEquals(Direction.EAST, recoil.stabilizedTurret$getRecoilDirection());
                assertEquals(0.4375F, recoil.stabilizedTurret$getRecoilOffset(1.5F), 1e-6F);
                tick(entity, level, cannon, 4);
                assertEquals(0.5F, recoil.stabilizedTurret$getRecoilOffset(0F));
                tick(entity, level, cannon, 9);
                assertEquals(0.25F, recoil.stabilizedTurret$getRecoilOffset(0F), 1e-6F);
                tick(entity, level, cannon, 30);
                assertEquals(0F, recoil.stabilizedTurret$getRecoilOffset(0.5F));
            } finally {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }

    @Test
    void apfsdsFliesAtDoubleSpeedAndAnAnnihilationShellErasesWhatLiesOnItsPath() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // The cartridge fires the stabilized APFSDS round at twice the muzzle speed, nose along its flight.
        ItemStack cartridge = ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance();
        var apfsds = assertInstanceOf(StabilizedApfsdsProjectile.class,
                ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getMediumcannonProjectile(cartridge, level));
        assertFalse(apfsds instanceof AnnihilationProjectile);
        assertTrue(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getSpentItem(cartridge)
                .is(ModCbcContent.APFSDS_MEDIUM_CANNON_CASING.get()));
        apfsds.shoot(0, 0, 1, 3F, 0F);
        assertEquals(new Vec3(0, 0, 6), apfsds.getDeltaMovement());
        assertEquals(apfsds.getDeltaMovement(), apfsds.getOrientation());

        // An annihilation shell sweeps its path each tick: the block is deleted and the creature erased.
        ItemStack round = ModCbcContent.ANNIHILATION_MEDIUM_CANNON_ROUND.get().getDefaultInstance();
        var shell = assertInstanceOf(AnnihilationProjectile.class,
                ModCbcContent.ANNIHILATION_MEDIUM_CANNON_ROUND.get().getMediumcannonProjectile(round, level));
        BlockPos start = new BlockPos(5080, 70, 0), wall = start.east(2);
        Target target = new Target(TARGET, level);
        try {
            level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            target.setPos(start.getX() + 4.5, start.getY(), start.getZ() + 0.5);
            level.addFreshEntity(target);
            shell.setPos(Vec3.atCenterOf(start));
            shell.setDeltaMovement(new Vec3(6, 0, 0));
            level.addFreshEntity(shell);
            game.server.tickServer();
            assertTrue(level.getBlockState(wall).isAir());
            assertTrue(target.isRemoved());
            assertTrue(AnnihilationEntityRemoval.get(level).contains(target.getUUID()));
            assertEquals(level.getGameTime() - 1 + AnnihilationProjectile.LIFETIME_TICKS, shell.expiryTick());
        } finally {
            shell.discard();
            target.discard();
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        }
    }

    /** A creature type of the test's own, registered as a mod registers its entity types. */
    static final EntityType<Target> TARGET = register("test_target",
            EntityType.Builder.<Target>of(Target::new, MobCategory.MISC).build("test_target"));

    static <T extends EntityType<?>> T register(String path, T type) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("create_fire_control_test", path), type);
        return type;
    }

    /** A plain creature standing in the line of fire. */
    static final class Target extends PathfinderMob {
        Target(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }

    static void tick(Object breech, Level level, PitchOrientedContraptionEntity cannon, int ticks) {
        for (int i = 0; i < ticks; i++)
            ((riftyboi.cbcmodernwarfare.cannons.medium_cannon.IMediumcannonBlockEntity) breech)
                    .tickFromContraption(level, cannon, BlockPos.ZERO);
    }
}
