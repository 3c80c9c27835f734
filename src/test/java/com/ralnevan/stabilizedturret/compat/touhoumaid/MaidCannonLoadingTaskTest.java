/*
 * Runs the maid cannon-loading behaviour end to end on a launched server. The task and extra brain
 * come out of FireControlMaidExtension through anonymous managers that only collect what they are
 * given. The scene is a seat, a depot holding three cartridges, and a cannon mount carrying a
 * hand-built medium cannon contraption whose breech is a detached block entity. The behaviour is
 * ticked until the breech takes a round, and the test then checks that the maid sits, takes
 * exactly one round and stands up when her task changes. The carrier and entityType helpers
 * register other mods' blocks and entity types under their ids only when those ids are absent, so
 * later runs reuse the entries.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.github.tartaricacid.touhoulittlemaid.api.LittleMaidExtension;
import com.github.tartaricacid.touhoulittlemaid.api.entity.ai.IExtraMaidBrain;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.ExtraMaidBrainManager;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.ralnevan.stabilizedturret.content.cannon.MzCannonBreechBlockEntity;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.launch.Launcher;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;

class MaidCannonLoadingTaskTest {
    private final Launcher.Instance game = Launcher.start();
    private final ServerLevel level = game.server.overworld;

    @Test
    void loadingMaidSitsByTheDepotAndLoadsOneRoundIntoTheMountedCannon() {
        // The maid mod finds the extension by its annotation and collects its task and brain behaviour.
        assertTrue(FireControlMaidExtension.class.isAnnotationPresent(LittleMaidExtension.class));
        FireControlMaidExtension extension = new FireControlMaidExtension();
        List<IMaidTask> tasks = new ArrayList<>();
        // The anonymous manager records each task the extension adds; only the first is used
        // below.
        extension.addMaidTask(new TaskManager() {
            @Override
            public void add(IMaidTask task) {
                tasks.add(task);
            }
        });
        List<IExtraMaidBrain> brains = new ArrayList<>();
        extension.addExtraMaidBrain(new ExtraMaidBrainManager() {
            @Override
            public void addExtraMaidBrain(IExtraMaidBrain brain) {
                brains.add(brain);
            }
        });
        IMaidTask task = tasks.getFirst();
        assertEquals(TaskCannonLoading.UID, task.getUid());
        // Core behaviours come as priority and behaviour pairs; the test expects the first one at
        // priority 100 and drives its behaviour directly.
        var core = brains.getFirst().getCoreBehaviors().getFirst();
        assertEquals(100, core.getFirst());
        BehaviorControl<? super EntityMaid> brain = core.getSecond();

        // A seat, a depot with three APFSDS cartridges, and a cannon mount carrying a medium cannon with an empty breech.
        BlockPos seatPos = new BlockPos(7000, 80, 160);
        // The depot is two blocks east of the seat and the mount three, so the maid sits within a
        // block or two of both.
        BlockPos depotPos = seatPos.east(2);
        BlockPos mountPos = seatPos.east(3);
        List<BlockPos> placed = List.of(seatPos, depotPos, mountPos);
        level.setBlockAndUpdate(seatPos, AllBlocks.SEATS.get(DyeColor.WHITE).getDefaultState());
        level.setBlockAndUpdate(depotPos, carrier("create", "depot", DepotBlockEntity::new).defaultBlockState());
        DepotBlockEntity depot = (DepotBlockEntity) level.getBlockEntity(depotPos);
        depot.setHeldItem(new ItemStack(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get(), 3));
        level.setBlockAndUpdate(mountPos, carrier("createbigcannons", "cannon_mount", CannonMountBlockEntity::new).defaultBlockState());
        CannonMountBlockEntity mount = (CannonMountBlockEntity) level.getBlockEntity(mountPos);
        // BlockPos.ZERO is the breech's position inside the contraption, not in the world;
        // setLevel gives it a level without placing it as a block.
        MzCannonBreechBlockEntity breech = new MzCannonBreechBlockEntity(BlockPos.ZERO, ModCbcContent.MZ_CANNON_BREECH.get().defaultBlockState());
        breech.setLevel(level);
        PitchOrientedContraptionEntity cannon = new PitchOrientedContraptionEntity(entityType("createbigcannons", "pitch_contraption",
                PitchOrientedContraptionEntity::new), level);
        // The contraption entity stands one block above the mount it is attached to.
        cannon.setPos(mountPos.getX(), mountPos.getY() + 1, mountPos.getZ());
        cannon.setContraption(new AssembledMediumCannon(breech));
        mount.attach(cannon);

        EntityMaid maid = new EntityMaid(entityType("touhou_little_maid", "maid", EntityMaid::new), level);
        // The maid starts 1.5 blocks east of the seat's corner, between the seat and the depot.
        maid.setPos(seatPos.getX() + 1.5, seatPos.getY(), seatPos.getZ() + 0.5);
        level.addFreshEntity(maid);
        try {
            maid.setTask(task);
            assertTrue(task.isEnable(maid));
            // Game time starts at 1000 and goes up by one for each tick passed to the behaviour.
            long time = 1000;
            assertTrue(brain.tryStart(level, maid, time));
            assertTrue(maid.isHomeModeEnable());
            // The maid's brain ticks the behaviour every game tick: she sits down, then runs one loading cycle.
            for (int tick = 0; tick < 200 && breech.getInputBuffer().isEmpty(); tick++) brain.tickOrStop(level, maid, ++time);
            // The message shows the actual vehicle when the maid is not riding the seat entity at
            // seatPos.
            assertTrue(maid.getVehicle() instanceof SeatEntity seat && seat.blockPosition().equals(seatPos), "" + maid.getVehicle());
            assertTrue(breech.getInputBuffer().is(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get()));
            assertEquals(1, breech.getInputBuffer().getCount());
            // One cartridge of the three was taken: 3 - 1 = 2.
            assertEquals(2, depot.getHeldItem().getCount());
            // Forty more ticks finish the cycle: the breech ends closed and the depot still holds
            // 2, so no second round is loaded.
            for (int tick = 0; tick < 40; tick++) brain.tickOrStop(level, maid, ++time);
            assertFalse(breech.isOpen());
            assertEquals(2, depot.getHeldItem().getCount());

            // Another task ends the behaviour: the maid leaves the seat.
            maid.setTask(null);
            brain.tickOrStop(level, maid, ++time);
            assertNull(maid.getVehicle());
        } finally {
            maid.stopRiding();
            maid.discard();
            // Sitting spawns a seat entity, so any seat entity inside the seat block's box is
            // discarded along with the maid.
            level.getEntitiesOfClass(SeatEntity.class, new net.minecraft.world.phys.AABB(seatPos)).forEach(SeatEntity::discard);
            placed.forEach(pos -> level.removeBlock(pos, false));
        }
    }

    /** A medium cannon as Create Big Cannons' mount assembles it: its breech at the start position. */
    static final class AssembledMediumCannon extends MountedMediumcannonContraption {
        /**
         * Puts the breech at the start position among the present block entities, where the
         * mounted cannon code looks for its breech.
         */
        AssembledMediumCannon(MzCannonBreechBlockEntity breech) {
            startPos = BlockPos.ZERO;
            presentBlockEntities.put(BlockPos.ZERO, breech);
        }

        @Override
        public boolean assemble(Level level, BlockPos pos) {
            // Reports success without reading any blocks from the world; the contents are set in
            // the constructor.
            return true;
        }

        @Override
        public ContraptionType getType() {
            return null;
        }
    }

    /** Another mod's block carrying its block entity, registered under its id as that mod would. */
    private static Block carrier(String namespace, String path, BlockEntityFactory blockEntity) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        // An id that is already registered is reused, so a second run never registers the same id
        // twice.
        return BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id)
                : BuiltInRegistries.BLOCK.register(id, new CarrierBlock(blockEntity));
    }

    /**
     * Takes the type as its first argument so constructors shaped like DepotBlockEntity::new can
     * be passed directly.
     */
    interface BlockEntityFactory {
        BlockEntity create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    private static final class CarrierBlock extends Block implements EntityBlock {
        /**
         * Assigned in the constructor after super; the factory lambda reads it each time a block
         * entity is created.
         */
        private BlockEntityType<?> type;

        CarrierBlock(BlockEntityFactory factory) {
            super(BlockBehaviour.Properties.of());
            // The lambda reads this.type at creation time, when the field is already set; the type
            // accepts only this block and has no data fixer type.
            this.type = new BlockEntityType<>((pos, state) -> factory.create(this.type, pos, state), Set.of(this), null);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Builds the carried block entity through its own type, so the supplied factory
            // receives that type.
            return type.create(pos, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> entityType(String namespace, String path,
            EntityType.EntityFactory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
        // Reuses a registered entity type under that id; the cast assumes it builds the expected
        // entity class.
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.get(id);
        // Otherwise registers a MISC-category type built from the given factory and named after
        // the path.
        return BuiltInRegistries.ENTITY_TYPE.register(id, EntityType.Builder.of(factory, MobCategory.MISC).build(path));
    }
}
