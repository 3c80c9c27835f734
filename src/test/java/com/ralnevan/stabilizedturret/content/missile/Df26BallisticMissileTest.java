/*
 * Exercises the DF-26 missile as a multiblock. One item builds a 3 by 3 column, LENGTH layers
 * tall, above a root. Breaking any block removes the whole column with a single drop, and a
 * quarter-turned copy still breaks as a whole. A connected display bound to the column fires a
 * missile entity that flies to an aim point and sends a detonation visual. build places the item
 * as a player would, missileBlocks counts the column's blocks, and MISSILE makes the missile
 * entity type available. Each test removes its structure from the root in finally.
 */
package com.ralnevan.stabilizedturret.content.missile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Suppliers;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlock;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.network.MianbaoDetonationVisualPayload;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.ralnevan.stabilizedturret.registry.ModItems;

import net.minecraft.core.BlockPos;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.mcreator.myfirstmod.entity.BallisticMissileEntity;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

class Df26BallisticMissileTest {
    /**
     * The other tests work 6 blocks east or south of this root, so their 3-wide columns never
     * touch.
     */
    static final BlockPos ROOT = new BlockPos(5060, 64, 0);

    @Test
    void placingBuildsTheWholeMissileAndBreakingAnyBlockRemovesItWithOneDrop() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        try {
            build(game, ROOT);
            // A full column is 9 blocks per layer times LENGTH. missileBlocks also scans layer
            // LENGTH itself, so this check also requires the layer just above the column to hold
            // no missile blocks.
            assertEquals(Df26BallisticMissileBlock.LENGTH * 9, missileBlocks(level, ROOT));
            assertEquals(Direction.UP, level.getBlockState(ROOT).getValue(Df26BallisticMissileBlock.FACING));
            assertInstanceOf(Df26BallisticMissileBlockEntity.class, level.getBlockEntity(ROOT));
            // A corner block 20 layers up must lead back to ROOT through its state alone. Layer 20
            // therefore has to lie inside the column.
            BlockPos part = ROOT.above(20).west().south();
            assertEquals(ROOT, Df26BallisticMissileBlock.structureRoot(part, level.getBlockState(part)));

            // The player stands 1.5 blocks west of the part's centre, beside the block being
            // broken.
            player.setPos(part.getX() - 1.5, part.getY(), part.getZ() + 0.5);
            assertTrue(player.gameMode.destroyBlock(part));
            assertEquals(0, missileBlocks(level, ROOT));
            // The search box is only 1 block around ROOT. Breaking a block 20 layers up must
            // therefore still drop exactly one missile item down at the root.
            assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(ROOT).inflate(1.0),
                    item -> item.getItem().is(ModItems.DF_26_BALLISTIC_MISSILE.get())).size());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.getEntitiesOfClass(ItemEntity.class, new AABB(ROOT).inflate(2.0)).forEach(ItemEntity::discard);
            // removeStructure also clears the column when an assertion failed before the break.
            Df26BallisticMissileBlock.removeStructure(level, ROOT, level.getBlockState(ROOT));
        }
    }

    @Test
    void aDisplayFiresTheBoundMissileWhichLeavesItsLauncherStructureAndFliesToItsAimPoint() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // The display is 4 blocks east of the root, and the aim point is 4000 blocks east and one
        // block below the root's level.
        BlockPos root = ROOT.east(6), displayPos = root.east(4), aim = root.east(4000).below();
        // Forcing the supplier registers the missile entity type before anything is fired.
        MISSILE.get();
        try {
            build(game, root);
            level.setBlockAndUpdate(aim, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(displayPos, ModBlocks.CONNECTED_DISPLAY.get().defaultBlockState()
                    .setValue(ConnectedDisplayBlock.FACING, Direction.SOUTH));
            var display = (ConnectedDisplayBlockEntity) level.getBlockEntity(displayPos);
            // Any block of the structure binds it as a ballistic launcher; the display offers the DF-26.
            assertTrue(display.bind(BindingSlot.BALLISTIC_MISSILE_LAUNCHER, BindingRef.capture(level, root.above(20).north())));
            // A tick runs between binding and selecting the weapon; the DF-26 type is then
            // expected from the display.
            game.server.tickServer();
            display.selectWeapon(ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC);
            assertEquals(MianbaoBallisticMissileCompat.Type.DF_26, display.getSelectedBallisticType());

            // An aim point on the map, then fire: the missile stands at the root and the structure is gone.
            display.handleConsoleMapInteraction(null, false, aim.getX(), aim.getZ());
            assertTrue(display.requestContextFire());
            // The missile must appear within 2 blocks of the root, and the same firing must leave
            // no structure blocks behind.
            List<BallisticMissileEntity> missiles = level.getEntitiesOfClass(BallisticMissileEntity.class, new AABB(root).inflate(2));
            assertEquals(1, missiles.size());
            assertTrue(MianbaoBallisticMissileCompat.isDf26(missiles.getFirst()));
            assertEquals(0, missileBlocks(level, root));

            // Fire control flies it off the rail, up and over, and sets it off on the stone at the aim point,
            // long before its guidance would give it up; the blast is shown to the player back at the launcher.
            NetworkRegistry.clearDelivered();
            BallisticMissileEntity missile = missiles.getFirst();
            // The loop stops as soon as the missile is removed, with 800 ticks as the upper bound.
            for (int tick = 0; tick < 800 && !missile.isRemoved(); tick++) game.tick(1);
            MianbaoDetonationVisualPayload blast = NetworkRegistry.getDelivered().stream()
                    .map(NetworkRegistry.Delivery::payload).filter(MianbaoDetonationVisualPayload.class::isInstance)
                    .map(MianbaoDetonationVisualPayload.class::cast).findFirst().orElseThrow();
            // The blast must be within 1 block of the lower corner of the cell above the aim
            // block, which lies on the stone's top face.
            assertTrue(new Vec3(blast.x(), blast.y(), blast.z()).distanceTo(Vec3.atLowerCornerOf(aim.above())) < 1.0, blast.toString());
            assertTrue(missile.isRemoved());
        } finally {
            // The box reaches 20000 blocks so it takes in a missile that travelled the 4000 blocks
            // to the aim.
            level.getEntitiesOfClass(BallisticMissileEntity.class, new AABB(root).inflate(20000)).forEach(Entity::discard);
            Df26BallisticMissileBlock.removeStructure(level, root, level.getBlockState(root));
            level.setBlockAndUpdate(displayPos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(aim, Blocks.AIR.defaultBlockState());
        }
    }

    /** The missile mod's entity type, registered under its id as that mod would. */
    static final Supplier<EntityType<BallisticMissileEntity>> MISSILE = Suppliers.memoize(() -> {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "ballistic_missile_entity");
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id))
            BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.<BallisticMissileEntity>of(
                    BallisticMissileEntity::new, MobCategory.MISC).build("ballistic_missile_entity"));
        @SuppressWarnings("unchecked")
        EntityType<BallisticMissileEntity> type = (EntityType<BallisticMissileEntity>) BuiltInRegistries.ENTITY_TYPE.get(id);
        return type;
    });

    /** A player beside the spot, looking straight down, places the missile upright on stone. */
    static void build(Launcher.Instance game, BlockPos root) {
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        level.setBlockAndUpdate(root.below(), Blocks.STONE.defaultBlockState());
        player.setPos(root.getX() + 2.5, root.getY(), root.getZ() + 0.5);
        player.setXRot(90F);
        ItemStack stack = new ItemStack(ModItems.DF_26_BALLISTIC_MISSILE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(root).subtract(0, 0.5, 0), Direction.UP, root.below(), false));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setXRot(0F);
    }

    /**
     * Scans a 3 by 3 footprint centred on the root from layer 0 to LENGTH inclusive. A full column
     * returns LENGTH times 9, and an empty site returns 0.
     */
    static int missileBlocks(ServerLevel level, BlockPos root) {
        int count = 0;
        for (int y = 0; y <= Df26BallisticMissileBlock.LENGTH; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    if (level.getBlockState(root.offset(x, y, z)).is(ModBlocks.DF_26_BALLISTIC_MISSILE.get())) count++;
        return count;
    }

    @Test
    void aMissilePlacedWithARotationStillBreaksAsAWhole() {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        ServerPlayer player = game.server.player;
        BlockPos root = ROOT.south(6);
        try {
            // A structure placed with a quarter turn clockwise moves every block about the root, (x, z) to
            // (-z, x), and turns its state.
            build(game, root);
            // Every new state is collected first and written afterwards, so no read sees a block
            // already rewritten. For example, the block at x 1, z 0 moves to x 0, z 1, and the one
            // at x 0, z 1 moves to x -1, z 0.
            Map<BlockPos, BlockState> placed = new HashMap<>();
            for (int y = 0; y < Df26BallisticMissileBlock.LENGTH; y++)
                for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++)
                        placed.put(root.offset(-z, y, x), level.getBlockState(root.offset(x, y, z)).rotate(Rotation.CLOCKWISE_90));
            // The footprint maps onto itself, so every cell of the column is overwritten with its
            // turned counterpart.
            placed.forEach(level::setBlockAndUpdate);
            assertEquals(Df26BallisticMissileBlock.LENGTH * 9, missileBlocks(level, root));

            // This corner, east and north at layer 20, is where the rotation carried the corner
            // broken in the first test. The player stands 1.5 blocks east of it.
            BlockPos part = root.above(20).east().north();
            player.setPos(part.getX() + 1.5, part.getY(), part.getZ() + 0.5);
            assertTrue(player.gameMode.destroyBlock(part));
            assertEquals(0, missileBlocks(level, root));
        } finally {
            level.getEntitiesOfClass(ItemEntity.class, new AABB(root).inflate(2.0)).forEach(ItemEntity::discard);
            Df26BallisticMissileBlock.removeStructure(level, root, level.getBlockState(root));
        }
    }
}
