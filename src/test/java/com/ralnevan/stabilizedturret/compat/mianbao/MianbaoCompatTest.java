/*
 * Builds short autocannon lines from the missile mod's breech and barrel blocks in a started
 * server world and checks the mounted cannon contraption assembled from them: the contraption the
 * breech supplies, the reason a bad line fails with, and its bounds. The first test then works the
 * heavy machine gun carrier on that contraption through mounting, syncing, firing, wrench
 * adjustment, saving and removal. Blocks and items are registered under the missile mod's
 * namespace only when absent, so tests share one registration. Each test builds in its own z row
 * near x 7000 and clears its blocks and entities in a finally block.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier.Attachment;
import com.ralnevan.stabilizedturret.compat.mianbao.MountedHeavyMachineGunCarrier.Side;
import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.network.MountedHeavyMachineGunSyncPayload;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.AssemblyException;

import net.mcreator.myfirstmod.block.AutocannonbreechBlock;
import net.mcreator.myfirstmod.block.AutocannonwidebarrelBlock;
import net.mcreator.myfirstmod.entity.AutocannontansheEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.CannonContraptionProviderBlock;

class MianbaoCompatTest {
    /**
     * The mounted cannon entity type is taken from CannonBreechTest instead of being registered
     * here.
     */
    private static final EntityType<PitchOrientedContraptionEntity> MOUNTED_CANNON = CannonBreechTest.PITCH_CONTRAPTION;

    /**
     * JUnit creates a new instance for each test method, so Launcher.start() runs once per test,
     * and level is that run's overworld.
     */
    private final Launcher.Instance game = Launcher.start();
    private final ServerLevel level = game.server.overworld;

    @Test
    void missileModAutocannonAssemblesAsAMountedCannonAndCarriesHeavyMachineGuns() throws AssemblyException {
        Block breech = missileModBlock("autocannonbreech", AutocannonbreechBlock::new);
        Block barrel = missileModBlock("autocannonwidebarrel", AutocannonwidebarrelBlock::new);
        Item machineGun = missileModItem("heavymachinegun");
        // Breech with two barrels ahead of it (facing north).
        BlockPos start = new BlockPos(7000, 80, 120);
        // Breech at start with barrels one and two blocks north; north is the negative z
        // direction.
        List<BlockPos> line = List.of(start, start.north(), start.north(2));
        level.setBlockAndUpdate(line.get(0), breech.defaultBlockState());
        level.setBlockAndUpdate(line.get(1), barrel.defaultBlockState());
        level.setBlockAndUpdate(line.get(2), barrel.defaultBlockState());
        PitchOrientedContraptionEntity entity = new PitchOrientedContraptionEntity(MOUNTED_CANNON, level);
        ServerPlayer player = game.server.player;
        // Starts empty so the finally block can discard rounds even when the test fails before
        // anything is fired.
        List<AutocannontansheEntity> rounds = List.of();
        try {
            // The cannon mount asks the block for its contraption, which assembles the line.
            AbstractMountedCannonContraption cannon = ((CannonContraptionProviderBlock) breech).getCannonContraption();
            assertTrue(cannon.assemble(level, start));
            MianbaoMountedAutocannonContraption autocannon = (MianbaoMountedAutocannonContraption) cannon;
            assertEquals(Direction.NORTH, cannon.initialOrientation());
            // Barrel positions are local to the breech at the origin, so the second barrel, two
            // blocks north, is at z -2, while the breech cell itself is not a barrel.
            assertTrue(autocannon.isBarrelPosition(new BlockPos(0, 0, -2)));
            assertFalse(autocannon.isBarrelPosition(BlockPos.ZERO));

            entity.moveTo(start.getX(), start.getY(), start.getZ());
            entity.setContraption(cannon);
            level.addFreshEntity(entity);
            MountedHeavyMachineGunCarrier carrier = (MountedHeavyMachineGunCarrier) cannon;

            // A gun held against the west face mounts on the left side and is used up.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(machineGun, 2));
            // Clearing first means the later check only sees payloads sent as a result of this
            // interaction.
            NetworkRegistry.clearDelivered();
            assertTrue(entity.handlePlayerInteraction(player, new BlockPos(0, 0, -1), Direction.WEST, InteractionHand.MAIN_HAND));
            // The gun attaches to the clicked barrel at local (0,0,-1) with spacing 0, and the
            // right side stays empty.
            assertEquals(new Attachment(new BlockPos(0, 0, -1), 0), carrier.createFireControl$getMountedHeavyMachineGun(Side.LEFT));
            assertNull(carrier.createFireControl$getMountedHeavyMachineGun(Side.RIGHT));
            assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            // Deliveries are inspected after the flush; the check wants a sync payload naming this
            // entity, with the left gun set and the right empty.
            NetworkRegistry.flush();
            assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(delivery ->
                    delivery.payload() instanceof MountedHeavyMachineGunSyncPayload sync && sync.entityId() == entity.getId()
                            && sync.left() != null && sync.right() == null));
            // The occupied side keeps its gun and the player keeps theirs; the top face is no side.
            assertTrue(entity.handlePlayerInteraction(player, new BlockPos(0, 0, -2), Direction.WEST, InteractionHand.MAIN_HAND));
            assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            // With a gun in hand, the upward face maps to no side, so the interaction is not
            // handled and returns false.
            assertFalse(entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));

            // Asked for a shot every tick, as a powered mount asks, the gun fires the missile mod's round once
            // every fire interval: from its muzzle ahead of and above the gun on the west side, northward.
            int interval = MianbaoNativeGunfire.mountedFireInterval();
            // The loop runs interval + 1 times, from tick 0 to interval inclusive. With an
            // interval of 5, that is six shot requests, with shots at tick 0 and tick 5, which
            // gives the 2 rounds checked below.
            for (int tick = 0; tick <= interval; tick++) {
                entity.tryFiringShot();
                game.server.tickServer();
            }
            // Rounds are searched within 8 blocks of the breech in every direction.
            rounds = level.getEntitiesOfClass(AutocannontansheEntity.class, new AABB(start).inflate(8));
            assertEquals(2, rounds.size());
            // A tolerance of 1e-9 fixes the spawn point exactly: x 6999.5 is half a block west of
            // the breech column's west face at 7000, and z 118.55 is north of start's z of 120.
            assertEquals(0, rounds.getFirst().position().distanceTo(new Vec3(6999.5, 80.92, 118.55)), 1e-9);
            // A negative z velocity is northward, along the barrels.
            assertTrue(rounds.getFirst().getDeltaMovement().z < -7.5);

            // The wrench moves the gun inward a pixel at a time, and outward no further than flush.
            player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
            // Without sneaking, the wrench moves the gun inward, taking spacing from 0 to -1.
            assertTrue(entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));
            assertEquals(-1, carrier.createFireControl$getMountedHeavyMachineGun(Side.LEFT).spacingPixels());
            // The gun is saved with the mounted cannon and comes back with it.
            PitchOrientedContraptionEntity loaded = new PitchOrientedContraptionEntity(MOUNTED_CANNON, level);
            // Round trip through NBT: a fresh entity loads what the first one saved, including
            // block, side and spacing.
            loaded.load(entity.saveWithoutId(new CompoundTag()));
            assertEquals(new Attachment(new BlockPos(0, 0, -1), -1),
                    ((MountedHeavyMachineGunCarrier) loaded.getContraption()).createFireControl$getMountedHeavyMachineGun(Side.LEFT));
            player.setShiftKeyDown(true);
            // Sneaking reverses the wrench, so this first use moves spacing from -1 back to 0.
            entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND);
            // A further outward step at flush still counts as handled, but spacing stays clamped
            // at 0.
            assertTrue(entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));
            assertEquals(0, carrier.createFireControl$getMountedHeavyMachineGun(Side.LEFT).spacingPixels());

            // Sneaking with an empty hand takes the only gun off and refunds it.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Counted across the whole main inventory, since the refunded gun may land in any
            // slot.
            int gunsBefore = count(player, machineGun);
            assertTrue(entity.handlePlayerInteraction(player, BlockPos.ZERO, Direction.UP, InteractionHand.MAIN_HAND));
            assertFalse(carrier.createFireControl$hasMountedHeavyMachineGun());
            assertEquals(gunsBefore + 1, count(player, machineGun));
        } finally {
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The player's sneak state, hand and inventory are reset so later tests start from an
            // empty player.
            player.getInventory().clearContent();
            rounds.forEach(AutocannontansheEntity::discard);
            entity.discard();
            line.forEach(pos -> level.removeBlock(pos, false));
        }
    }

    /**
     * The same three positions are rewritten with different blocks for each case, and each
     * assembly attempt checks its failure reason.
     */
    @Test
    void autocannonLinesThatAreNoCannonFailToAssembleWithTheirReason() {
        Block breech = missileModBlock("autocannonbreech", AutocannonbreechBlock::new);
        Block barrel = missileModBlock("autocannonwidebarrel", AutocannonwidebarrelBlock::new);
        BlockPos start = new BlockPos(7000, 80, 140);
        List<BlockPos> line = List.of(start, start.north(), start.north(2));
        try {
            // Two breeches.
            level.setBlockAndUpdate(line.get(0), breech.defaultBlockState());
            level.setBlockAndUpdate(line.get(1), breech.defaultBlockState());
            assertReason("multiple_breeches", start);
            // A barrel behind the breech rather than ahead of it.
            level.setBlockAndUpdate(line.get(0), barrel.defaultBlockState());
            level.setBlockAndUpdate(line.get(1), breech.defaultBlockState());
            // A barrel at start with a breech north of it puts the barrel behind the breech.
            assertReason("incorrect_direction", start);
            // A breech alone.
            level.setBlockAndUpdate(line.get(0), Blocks.AIR.defaultBlockState());
            // Start is now air and start.north(2) is never set in this test, so the breech at
            // start.north() stands alone, and assembly begins there.
            assertReason("no_barrel", start.north());
        } finally {
            line.forEach(pos -> level.removeBlock(pos, false));
        }
    }

    /**
     * Each call assembles a fresh contraption and expects an AssemblyException whose message is a
     * translation key; only its last segment differs by reason.
     */
    private void assertReason(String reason, BlockPos start) {
        AssemblyException failure = assertThrows(AssemblyException.class,
                () -> new MianbaoMountedAutocannonContraption().assemble(level, start));
        assertEquals("exception.create_fire_control.mianbao_cannon." + reason,
                ((TranslatableContents) failure.component.getContents()).getKey());
    }

    private static int count(ServerPlayer player, Item item) {
        // Sums stack counts over the main inventory list only, matching every stack of the given
        // item.
        return player.getInventory().items.stream().filter(stack -> stack.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** The missile mod's block, registered under its id as the missile mod would. */
    private static Block missileModBlock(String path, java.util.function.Function<BlockBehaviour.Properties, Block> factory) {
        // The block is registered only when the id is absent, so every test gets the same Block
        // instance back.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        return BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id)
                : BuiltInRegistries.BLOCK.register(id, factory.apply(BlockBehaviour.Properties.of()));
    }

    /** CBC's mounted cannon entity type, registered under its id as CBC would. */

    private static Item missileModItem(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        // The same check-then-register pattern for items, with default item properties.
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                : BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties()));
    }

    @Test
    void northFacingAutocannonsBoundsCoverItsBreechAndBarrels() throws AssemblyException {
        Block breech = missileModBlock("autocannonbreech", AutocannonbreechBlock::new);
        Block barrel = missileModBlock("autocannonwidebarrel", AutocannonwidebarrelBlock::new);
        BlockPos start = new BlockPos(7000, 80, 160);
        List<BlockPos> line = List.of(start, start.north(), start.north(2));
        try {
            level.setBlockAndUpdate(line.get(0), breech.defaultBlockState());
            level.setBlockAndUpdate(line.get(1), barrel.defaultBlockState());
            level.setBlockAndUpdate(line.get(2), barrel.defaultBlockState());
            MianbaoMountedAutocannonContraption cannon = new MianbaoMountedAutocannonContraption();
            assertTrue(cannon.assemble(level, start));
            // Bounds are local to the breech: z from -2 to 1 covers the three cells at 0, -1 and
            // -2, one block wide and one high.
            assertEquals(new AABB(0, 0, -2, 1, 1, 1), cannon.bounds);
        } finally {
            line.forEach(pos -> level.removeBlock(pos, false));
        }
    }
}
