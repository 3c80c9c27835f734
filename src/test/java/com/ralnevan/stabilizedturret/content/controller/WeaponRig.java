package com.ralnevan.stabilizedturret.content.controller;

import com.mojang.serialization.MapCodec;

import com.ralnevan.stabilizedturret.content.cannon.CannonBreechTest;
import com.ralnevan.stabilizedturret.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;

/**
 * Test world for the weapon jobs: fire-control controllers with their devices, Create bearings and
 * seats, the missile mod's blocks (known to the program only by their registry ids), and Sable
 * structures flying at a world position. Everything placed is removed by {@link #close()}.
 */
final class WeaponRig implements AutoCloseable {
    final Launcher.Instance game = Launcher.start();
    final ServerLevel level = game.server.overworld;
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<ServerSubLevel> structures = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Runnable> cleanups = new ArrayList<>();

    StabilizerControllerBlockEntity controller(BlockPos pos) {
        place(pos, ModBlocks.STABILIZER_CONTROLLER.get().defaultBlockState());
        game.tick(1);
        return (StabilizerControllerBlockEntity) level.getBlockEntity(pos);
    }

    void place(BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
        placed.add(pos);
    }

    void bind(StabilizerControllerBlockEntity controller, BindingSlot slot, BlockPos pos) {
        if (!controller.bind(slot, BindingRef.capture(level, pos))) throw new AssertionError("cannot bind " + slot);
    }

    /** A Create mechanical bearing turning its contraption: a ground radar once bound. */
    BlockPos runningBearing(BlockPos pos) {
        place(pos, AllBlocks.MECHANICAL_BEARING.getDefaultState());
        MechanicalBearingBlockEntity bearing = (MechanicalBearingBlockEntity) level.getBlockEntity(pos);
        bearing.attach(new ControlledContraptionEntity(CONTRAPTION, level));
        bearing.setSpeed(32);
        return pos;
    }

    private static final EntityType<ControlledContraptionEntity> CONTRAPTION =
            EntityType.Builder.<ControlledContraptionEntity>of(ControlledContraptionEntity::new, MobCategory.MISC).build("contraption");

    /**
     * A Create Big Cannons mount with a cannon assembled on it as that mod assembles one: five barrel
     * blocks above the mount facing east, loaded from the breech end with three powder charges and a shot.
     */
    PitchOrientedContraptionEntity loadedBigCannon(BlockPos mount) throws AssemblyException {
        place(mount, CannonBreechTest.cannonMountBlock().defaultBlockState());
        BlockPos breech = mount.above();
        List<Block> loads = List.of(BigCannons.POWDER, BigCannons.POWDER, BigCannons.POWDER, BigCannons.SHOT);
        for (int i = 0; i < 5; i++) {
            level.setBlockAndUpdate(breech.east(i), BigCannons.BARREL.defaultBlockState().setValue(BigCannonBlock.FACING, Direction.EAST));
            if (i < loads.size()) ((BigCannonBlockEntity) level.getBlockEntity(breech.east(i))).cannonBehavior()
                    .loadBlock(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, loads.get(i).defaultBlockState(), null));
        }
        MountedBigCannonContraption contraption = new MountedBigCannonContraption();
        if (!contraption.assemble(level, breech)) throw new AssertionError("no cannon at " + breech);
        // The assembled blocks leave the level with the cannon.
        for (int i = 0; i < 5; i++) level.setBlockAndUpdate(breech.east(i), Blocks.AIR.defaultBlockState());
        PitchOrientedContraptionEntity cannon = new PitchOrientedContraptionEntity(CannonBreechTest.PITCH_CONTRAPTION, level);
        cannon.moveTo(breech.getX(), breech.getY(), breech.getZ());
        cannon.setContraption(contraption);
        ((CannonMountBlockEntity) level.getBlockEntity(mount)).attach(cannon);
        return cannon;
    }

    /** Removes the entity when the rig closes. */
    void discardOnClose(Entity entity) {
        entities.add(entity);
    }

    /** A Create seat bound to the controller, with the game's player sitting on it: the player right-clicked it. */
    void seatPlayer(StabilizerControllerBlockEntity controller, BlockPos pos) {
        place(pos, AllBlocks.SEATS.get(DyeColor.WHITE).getDefaultState());
        bind(controller, BindingSlot.SEAT, pos);
        ServerPlayer player = game.server.player;
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        if (!(player.getVehicle() instanceof SeatEntity seat)) throw new AssertionError("not seated at " + pos);
        entities.add(seat);
        cleanups.add(player::stopRiding);
    }

    /**
     * An aircraft: a structure at (x, 200, 300) holding a controller, a seat with the game's player and a
     * missile-mod device of this id bound in this slot, two blocks east of the structure's first block.
     */
    StabilizerControllerBlockEntity aircraft(int x, String device, BindingSlot slot) {
        ServerSubLevel jet = structure(new Vec3(x + 0.5, 200.5, 300.5));
        StabilizerControllerBlockEntity controller = controller(cell(jet, 1, 0, 0));
        jet.getPlot().expandTo(controller.getBlockPos());
        placeIn(jet, cell(jet, 2, 0, 0), missileModBlock(device));
        bind(controller, slot, cell(jet, 2, 0, 0));
        seatPlayer(controller, cell(jet, -1, 0, 0));
        return controller;
    }

    /** The missile mod's block with this id; the program recognises it by id alone. */
    static BlockState missileModBlock(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id)
                : BuiltInRegistries.BLOCK.register(id, new MissileModBlock());
        return block.defaultBlockState();
    }

    /** Stands in for a block of the absent missile mod: its launchers, racks and pods carry a block entity and face the way they fire. */
    private static final class MissileModBlock extends HorizontalDirectionalBlock implements EntityBlock {
        private static final BlockEntityType<BlockEntity> TYPE =
                new BlockEntityType<>((pos, state) -> new BlockEntity(MissileModBlock.TYPE, pos, state) { }, Set.of(), null);

        MissileModBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return null;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return TYPE.create(pos, state);
        }
    }

    /** The missile mod's entity type with this id; the program recognises its missiles by type id alone. */
    @SuppressWarnings("unchecked")
    static EntityType<MissileModEntity> missileModEntity(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return (EntityType<MissileModEntity>) BuiltInRegistries.ENTITY_TYPE.get(id);
        return BuiltInRegistries.ENTITY_TYPE.register(id,
                EntityType.Builder.<MissileModEntity>of(MissileModEntity::new, MobCategory.MISC).sized(0.5F, 0.5F).build(path));
    }

    /** A missile of the missile mod, spawned into the level as the mod's launcher would. */
    MissileModEntity launch(String path, Vec3 position, Vec3 velocity) {
        MissileModEntity missile = new MissileModEntity(missileModEntity(path), level);
        missile.setPos(position.x, position.y, position.z);
        missile.setDeltaMovement(velocity);
        level.addFreshEntity(missile);
        entities.add(missile);
        return missile;
    }

    /** Stands in for a missile entity of the absent missile mod, an arrow-like projectile. */
    static final class MissileModEntity extends AbstractArrow {
        /** Where the program set off each projectile's own block-hit effect, by projectile id. */
        static final Map<UUID, Vec3> BLOCK_HITS = new ConcurrentHashMap<>();
        /** The entity each projectile's own entity-hit effect struck, by projectile id. */
        static final Map<UUID, Entity> ENTITY_HITS = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        MissileModEntity(EntityType<?> type, Level level) {
            super((EntityType<? extends AbstractArrow>) type, level);
        }

        public void onHitBlock(BlockHitResult hit) {
            BLOCK_HITS.put(getUUID(), hit.getLocation());
        }

        public void onHitEntity(EntityHitResult hit) {
            ENTITY_HITS.put(getUUID(), hit.getEntity());
        }
    }

    /** A one-block Sable structure whose block sits at the given world point. */
    ServerSubLevel structure(Vec3 world) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel structure = container.createSubLevel();
        BlockPos cell = structure.getPlot().getCenterBlock();
        level.setBlockAndUpdate(cell, Blocks.IRON_BLOCK.defaultBlockState());
        structure.getPlot().expandTo(cell);
        structure.logicalPose().position().set(world.x, world.y, world.z);
        structure.lastPose().set(structure.logicalPose());
        structures.add(structure);
        return structure;
    }

    /** The cell of a structure's plot at this offset from its centre block. */
    static BlockPos cell(ServerSubLevel structure, int dx, int dy, int dz) {
        return structure.getPlot().getCenterBlock().offset(dx, dy, dz);
    }

    /** Places a block into a structure's plot, so it flies with the structure. */
    void placeIn(ServerSubLevel structure, BlockPos cell, BlockState state) {
        place(cell, state);
        structure.getPlot().expandTo(cell);
    }

    /** Presses a controller action the way a Create redstone link transmitter on its frequency does. */
    void press(StabilizerControllerBlockEntity controller, int action) {
        ItemStack frequency = new ItemStack(Items.IRON_NUGGET);
        controller.setFrequency(action, true, frequency);
        Transmitter transmitter = new Transmitter(controller.getBlockPos(), frequency);
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, transmitter);
        game.tick(1);
        transmitter.strength = 0;
        Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, transmitter);
        controller.setFrequency(action, true, ItemStack.EMPTY);
    }

    private static final class Transmitter implements IRedstoneLinkable {
        private final BlockPos pos;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        int strength = 15;

        Transmitter(BlockPos pos, ItemStack frequency) {
            this.pos = pos;
            this.key = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(frequency), RedstoneLinkNetworkHandler.Frequency.EMPTY);
        }

        @Override public int getTransmittedStrength() { return strength; }
        @Override public void setReceivedStrength(int power) { }
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return strength > 0; }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        @Override public BlockPos getLocation() { return pos; }
    }

    /** Runs when the rig closes, before its world is cleared. */
    void onClose(Runnable cleanup) {
        cleanups.add(cleanup);
    }

    @Override
    public void close() {
        cleanups.forEach(Runnable::run);
        entities.forEach(Entity::discard);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (ServerSubLevel structure : structures) {
            level.setBlockAndUpdate(structure.getPlot().getCenterBlock(), Blocks.AIR.defaultBlockState());
            container.removeSubLevel(structure, SubLevelRemovalReason.REMOVED);
        }
        for (int i = placed.size() - 1; i >= 0; i--) level.setBlockAndUpdate(placed.get(i), Blocks.AIR.defaultBlockState());
        game.tick(1);
    }
}
