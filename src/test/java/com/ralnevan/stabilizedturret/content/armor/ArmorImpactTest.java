package com.ralnevan.stabilizedturret.content.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.BigCannons;
import com.ralnevan.stabilizedturret.copypoly.Copypoly;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron;
import com.ralnevan.stabilizedturret.copypoly.geometry.Polyhedron.Point;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.config.CBCCfgMunitions;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile.ImpactResult.KinematicOutcome;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.utils.CBCUtils;

/**
 * A cannon round striking armour runs through the mod's impact handler (what its mixins into the
 * cannon mod's penetration call): a shot flown by the level, or, where the supplier stands for the
 * cannon mod's own penetration result, the handler called as those mixins call it.
 */
class ArmorImpactTest {
    private static final Polyhedron WEDGE = Polyhedron.of(List.of(
            new Point(0, 0, 0), new Point(16, 0, 0), new Point(0, 0, 16), new Point(16, 0, 16),
            new Point(0, 16, 0), new Point(0, 16, 16)));

    @Test
    void aPenetratingRoundBoresTheArmourWeakensItAndPassesThroughItsHole() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(6400, 64, 0);
        BlockState state = armour(game, pos);
        BigCannons.Shell shot = new BigCannons.Shell(BigCannons.SHELL, level);
        try {
            PolyBlockEntity block = (PolyBlockEntity) level.getBlockEntity(pos);
            double toughness = BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true);
            // A shot of penetration 8 flying west through the iron armour (toughness 6), moved by the level's tick.
            shot.setPos(pos.getX() + 2.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            shot.setDeltaMovement(new Vec3(-4, 0, 0));
            level.addFreshEntity(shot);
            game.server.tickServer();

            // One bore along the flight path, which leaves less armour behind.
            List<ArmorHole> holes = ((PolyArmorAccess) block).fireControl$armorDamage().holes();
            assertEquals(1, holes.size());
            assertEquals(1.0, Math.abs(holes.getFirst().direction().x), 1e-9);
            assertTrue(BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true) < toughness);
            // The shot went on through; its bore lets it pass, while another round still meets the armour.
            assertEquals(new Vec3(pos.getX() - 1.5, pos.getY() + 0.5, pos.getZ() + 0.5), shot.position());
            assertTrue(state.getCollisionShape(level, pos, CollisionContext.of(shot)).isEmpty());
            assertFalse(state.getCollisionShape(level, pos, CollisionContext.of(round(level, pos))).isEmpty());
        } finally {
            shot.discard();
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void aRicochetSeesTheRealSlopeAndEquivalentArmourCountsThePathThroughIt() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        BlockPos pos = new BlockPos(6404, 64, 0);
        BlockState state = armour(game, pos);
        PolyBlockEntity block = (PolyBlockEntity) level.getBlockEntity(pos);
        block.setDocument(PolyShape.fromGeometry(WEDGE));
        FireControlSettings.EQUIVALENT_ARMOR.set(true);
        try {
            AbstractCannonProjectile round = round(level, pos);
            BlockHitResult hit = new BlockHitResult(new Vec3(6404.5, 64.5, 0.5), Direction.EAST, pos, false);
            double plain = BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true);
            AtomicReference<Vec3> normal = new AtomicReference<>();
            AtomicReference<Double> during = new AtomicReference<>();
            ImpactResult result = PolyArmorImpacts.calculate(round, new ProjectileContext(round, CBCCfgMunitions.GriefState.ALL_DAMAGE),
                    state, hit, () -> {
                        // What the cannon mod reads while it decides the outcome.
                        normal.set(CBCUtils.getSurfaceNormalVector(level, hit));
                        during.set(BlockArmorPropertiesHandler.getProperties(state).toughness(level, state, pos, true));
                        return new ImpactResult(KinematicOutcome.BOUNCE, false);
                    });
            assertEquals(KinematicOutcome.BOUNCE, result.kinematics());
            // The slope faces up and east, not the east face of the block cell.
            assertEquals(Math.sqrt(0.5), normal.get().x, 1e-6);
            assertEquals(Math.sqrt(0.5), normal.get().y, 1e-6);
            // A level shot crosses half a block of the wedge, so it counts half the toughness.
            assertEquals(plain * 0.5, during.get(), 1e-9);
            // A bounce cuts no bore.
            assertTrue(((PolyArmorAccess) block).fireControl$armorDamage().holes().isEmpty());
        } finally {
            FireControlSettings.EQUIVALENT_ARMOR.set(false);
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
    }

    /** An armour block made of iron: an iron block used on it becomes its material, as on Create's copycats. */
    private static BlockState armour(Launcher.Instance game, BlockPos pos) {
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        level.setBlockAndUpdate(pos, Copypoly.POLY.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_BLOCK));
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return level.getBlockState(pos);
    }

    /** The mod's APFSDS round flying west at the block. */
    private static AbstractCannonProjectile round(ServerLevel level, BlockPos pos) {
        AbstractCannonProjectile round = ModCbcContent.APFSDS_MEDIUM_CANNON_PROJECTILE.get().create(level);
        round.setPos(pos.getX() + 2.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        round.setDeltaMovement(new Vec3(-4, 0, 0));
        return round;
    }
}
