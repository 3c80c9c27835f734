/*
 * Fires medium cannons built on a Create Big Cannons mount inside a launched game and checks what
 * leaves the muzzle. mountedMediumCannon places a mount, a breech and barrels, assembles them into
 * a pitch-oriented contraption entity and attaches it to the mount. cannonMountBlock and
 * PITCH_CONTRAPTION register the mount block and entity type under that mod's ids once and reuse
 * them afterwards. Each test loads a cartridge into the breech's input buffer and drives the
 * mount's fire input. It then checks the projectile, recoil, network sync, block damage under the
 * config flag or the annihilation sweep, and clears projectiles, cannon and blocks in finally.
 */
package com.ralnevan.stabilizedturret.content.cannon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonRecoilAnimation;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.cannon.compat.YuushyaMediumCannonBarrelBlock;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationEntityRemoval;
import com.ralnevan.stabilizedturret.content.cannon.munition.AnnihilationProjectile;
import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.CannonMountCompat;
import com.ralnevan.stabilizedturret.network.SetFireControlConfigPayload;
import com.ralnevan.stabilizedturret.registry.ModCbcContent;
import com.simibubi.create.content.contraptions.AssemblyException;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.launch.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.ritchiesprojectilelib.network.ClientboundPreciseMotionSyncPacket;
import rbasamoyai.ritchiesprojectilelib.network.neoforge.NeoForgePacket;
import riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity;

public class CannonBreechTest {
    @Test
    void eachBreechFiresItsCartridgeFromTheMuzzleOnTheMountsFireInputAndKicksBackOverTheContraptionTicks() throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // Each breech block maps to the block entity class it must create; Map.of gives no
        // iteration order, and the loop does not depend on one.
        Map<Block, Class<?>> breeches = Map.of(
                ModCbcContent.MEDIUM_CANNON_BREECH.get(), MediumCannonBreechBlockEntity.class,
                ModCbcContent.MZ_CANNON_BREECH.get(), MzCannonBreechBlockEntity.class,
                ModCbcContent.AZ_CANNON_BREECH.get(), AzCannonBreechBlockEntity.class,
                ModCbcContent.TYPE_10_CANNON_BREECH.get(), Type10CannonBreechBlockEntity.class);
        // With one barrel the muzzle block is the barrel itself, one east of the breech above the
        // mount; the round is looked for there.
        BlockPos mount = new BlockPos(5070, 64, 0), muzzle = mount.above().east();
        // The player watches from beside the mount.
        game.server.player.setPos(mount.getX(), mount.getY(), mount.getZ() - 4);
        // Every breech is built, loaded and fired in turn at the same mount position and torn down
        // in finally before the next one.
        for (var type : breeches.entrySet()) {
            PitchOrientedContraptionEntity cannon = mountedMediumCannon(level, mount, type.getKey(), 1);
            try {
                var contraption = (MountedMediumcannonContraption) cannon.getContraption();
                // assertInstanceOf checks the breech's block entity class before the cast to the
                // shared breech type.
                var breech = (MediumcannonBreechBlockEntity) assertInstanceOf(type.getValue(),
                        contraption.presentBlockEntities.get(contraption.getStartPos()));
                // The same block entity also implements the recoil animation, read through its
                // methods below.
                var recoil = (YuushyaCannonRecoilAnimation) breech;
                // Loaded as the mod's loaders load a breech: opened, a cartridge chambered, closed.
                breech.toggleOpening();
                breech.setInputBuffer(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
                breech.toggleOpening();

                // A fire request drives the mount's fire input: the stabilized round leaves the muzzle along the
                // barrel at twice the speed nethersteel gives one barrel, nose first, and the spent casing stays in the breech.
                BindingRef ref = BindingRef.capture(level, mount);
                // Automatic fire is on for a single server tick and switched off right away, so
                // one round is fired.
                CannonMountCompat.setAutomaticFire(level, ref, true);
                game.server.tickServer();
                CannonMountCompat.setAutomaticFire(level, ref, false);
                var shot = assertInstanceOf(StabilizedApfsdsProjectile.class,
                        level.getEntitiesOfClass(AbstractCannonProjectile.class, new AABB(muzzle)).getFirst());
                assertFalse(shot instanceof AnnihilationProjectile);
                // 7 blocks a tick east, along the barrel's axis.
                assertEquals(new Vec3(7, 0, 0), shot.getDeltaMovement());
                // Orientation equal to velocity is what nose first means here.
                assertEquals(shot.getDeltaMovement(), shot.getOrientation());
                assertTrue(breech.getInputBuffer().is(ModCbcContent.APFSDS_MEDIUM_CANNON_CASING.get()));

                // The breech kicks back along its facing and returns as the mounted cannon ticks.
                assertEquals(Direction.EAST, recoil.stabilizedTurret$getRecoilDirection());
                assertEquals(0.4375F, recoil.stabilizedTurret$getRecoilOffset(1.5F), 1e-6F);
                game.tick(4);
                // Four ticks at 7 blocks a tick put the round 28 blocks past the muzzle center, so
                // its flight stays flat and unslowed over these ticks.
                assertEquals(Vec3.atCenterOf(muzzle).add(28, 0, 0), shot.position());
                // In flight the client hears of the round through the projectile library's precise motion payload.
                assertTrue(NetworkRegistry.getDelivered().stream().anyMatch(delivery -> delivery.payload() instanceof NeoForgePacket packet
                        && packet.packet() instanceof ClientboundPreciseMotionSyncPacket sync && sync.entityId() == shot.getId()));
                // The recoil offset reaches 0.5 four ticks after firing, is down to 0.25 nine
                // ticks later and is back at 0 thirty ticks after that.
                assertEquals(0.5F, recoil.stabilizedTurret$getRecoilOffset(0F));
                game.tick(9);
                assertEquals(0.25F, recoil.stabilizedTurret$getRecoilOffset(0F), 1e-6F);
                game.tick(30);
                assertEquals(0F, recoil.stabilizedTurret$getRecoilOffset(0.5F));
            } finally {
                // Projectiles within 200 blocks of the muzzle are discarded, since a round may
                // have flown far by now; then the cannon and the mount block go.
                level.getEntitiesOfClass(AbstractCannonProjectile.class, new AABB(muzzle).inflate(200)).forEach(Entity::discard);
                cannon.discard();
                level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** A round fired by the mount's automatic fire breaks the block on its path only with weapon block damage on (set as the config screen sends it). */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aManagedRoundBreaksTheBlockOnItsPathOnlyWithWeaponBlockDamageOn(boolean blockDamage) throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // The wall is three blocks east of the muzzle, in the round's straight path.
        BlockPos mount = new BlockPos(5090, 64, 0), muzzle = mount.above().east(), wall = muzzle.east(3);
        // The current setting is kept so finally can restore it whatever the parameter was.
        boolean before = FireControlSettings.weaponBlockDamageEnabled();
        // The setting reaches the server as a client config payload, encoded from a key-value map.
        PacketDistributor.sendToServer(new SetFireControlConfigPayload(FireControlSettings.encode(Map.of("weapons.blockDamage", blockDamage))));
        PitchOrientedContraptionEntity cannon = mountedMediumCannon(level, mount, ModCbcContent.MEDIUM_CANNON_BREECH.get(), 1);
        try {
            var contraption = (MountedMediumcannonContraption) cannon.getContraption();
            ((MediumcannonBreechBlockEntity) contraption.presentBlockEntities.get(contraption.getStartPos()))
                    .setInputBuffer(ModCbcContent.APFSDS_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
            // SOFT's strength of 0.5 keeps the block itself from stopping the round, so only the
            // setting decides whether it breaks.
            level.setBlockAndUpdate(wall, SOFT.defaultBlockState());
            BindingRef ref = BindingRef.capture(level, mount);
            CannonMountCompat.setAutomaticFire(level, ref, true);
            // One tick with fire on fires a single round; the three ticks after give it time to
            // reach the wall.
            game.server.tickServer();
            CannonMountCompat.setAutomaticFire(level, ref, false);
            game.tick(3);
            // The wall is air exactly when block damage is on.
            assertEquals(blockDamage, level.getBlockState(wall).isAir());
        } finally {
            // The previous value is written back through saveServerChanges under the same key.
            FireControlSettings.saveServerChanges(Map.of("weapons.blockDamage", before));
            level.getEntitiesOfClass(AbstractCannonProjectile.class, new AABB(muzzle).inflate(200)).forEach(Entity::discard);
            cannon.discard();
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState());
        }
    }

    /** A soft block of the test's own: explosion resistance 0.5, below the stabilized round's penetration. */
    static final Block SOFT = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("create_fire_control_test", "soft"), new Block(BlockBehaviour.Properties.of().strength(0.5F)));

    /**
     * A Create Big Cannons mount with a medium cannon assembled on it from the world as that mod assembles one: the
     * breech above the mount firing east and the given number of medium-cannon barrels before it, the blocks leaving
     * the level.
     */
    public static PitchOrientedContraptionEntity mountedMediumCannon(ServerLevel level, BlockPos mount, Block breech, int barrels)
            throws AssemblyException {
        // The mount block comes from cannonMountBlock, so it carries the CannonMountBlockEntity
        // read at the end.
        level.setBlockAndUpdate(mount, cannonMountBlock().defaultBlockState());
        BlockPos start = mount.above();
        // The breech faces east, which sets the firing direction.
        level.setBlockAndUpdate(start, breech.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST));
        // Barrels run east of the breech, one per count, with their cannon axis on X to line up
        // with it.
        for (int i = 1; i <= barrels; i++) level.setBlockAndUpdate(start.east(i), ModCbcContent.YUUSHYA_MEDIUM_CANNON_BARREL.get()
                .defaultBlockState().setValue(YuushyaMediumCannonBarrelBlock.CANNON_AXIS, Direction.Axis.X));
        var contraption = new MountedMediumcannonContraption();
        // Assembly starts from the breech; false means no cannon was found there and fails the
        // test at once.
        if (!contraption.assemble(level, start)) throw new AssertionError("no cannon at " + start);
        // The assembled blocks leave the level, so the cannon exists only as the contraption
        // entity.
        contraption.removeBlocksFromWorld(level, BlockPos.ZERO);
        // The entity uses PITCH_CONTRAPTION and is placed at the breech position before it gets
        // its contraption and joins the level.
        var cannon = new PitchOrientedContraptionEntity(PITCH_CONTRAPTION, level);
        cannon.moveTo(start.getX(), start.getY(), start.getZ());
        cannon.setContraption(contraption);
        level.addFreshEntity(cannon);
        ((CannonMountBlockEntity) level.getBlockEntity(mount)).attach(cannon);
        return cannon;
    }

    /** Create Big Cannons' mount block, registered under its id with its block entity, as that mod would. */
    public static Block cannonMountBlock() {
        // Looks the id up first, so later calls, from this class or others, get the block
        // registered the first time instead of registering again.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("createbigcannons", "cannon_mount");
        if (BuiltInRegistries.BLOCK.containsKey(id)) return BuiltInRegistries.BLOCK.get(id);
        return BuiltInRegistries.BLOCK.register(id, new MountBlock());
    }

    /**
     * Builds its own block entity type whose factory creates CannonMountBlockEntity; the lambda
     * reads this.type only when called, by which point the field is set.
     */
    static final class MountBlock extends Block implements EntityBlock {
        private final BlockEntityType<CannonMountBlockEntity> type =
                new BlockEntityType<>((pos, state) -> new CannonMountBlockEntity(this.type, pos, state), Set.of(this), null);

        MountBlock() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return type.create(pos, state);
        }
    }

    /** Create Big Cannons' mounted cannon entity type, registered under its id as that mod would. */
    @SuppressWarnings("unchecked")
    public static final EntityType<PitchOrientedContraptionEntity> PITCH_CONTRAPTION = registeredPitchContraption();

    @SuppressWarnings("unchecked")
    static EntityType<PitchOrientedContraptionEntity> registeredPitchContraption() {
        // Same lookup-then-register pattern as cannonMountBlock; a found type is returned through
        // an unchecked cast.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("createbigcannons", "pitch_contraption");
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return (EntityType<PitchOrientedContraptionEntity>) BuiltInRegistries.ENTITY_TYPE.get(id);
        return BuiltInRegistries.ENTITY_TYPE.register(id,
                EntityType.Builder.<PitchOrientedContraptionEntity>of(PitchOrientedContraptionEntity::new, MobCategory.MISC).build("pitch_contraption"));
    }

    @Test
    void anAnnihilationCartridgeFiredFromTheMountErasesWhatLiesOnTheShellsPath() throws AssemblyException {
        Launcher.Instance game = Launcher.start();
        ServerLevel level = game.server.overworld;
        // The stone wall sits right against the muzzle.
        BlockPos mount = new BlockPos(5080, 64, 0), muzzle = mount.above().east(), wall = muzzle.east();
        PitchOrientedContraptionEntity cannon = mountedMediumCannon(level, mount, ModCbcContent.MZ_CANNON_BREECH.get(), 1);
        // Created before the try so finally can discard it.
        Target target = new Target(TARGET, level);
        try {
            var contraption = (MountedMediumcannonContraption) cannon.getContraption();
            ((MediumcannonBreechBlockEntity) contraption.presentBlockEntities.get(contraption.getStartPos()))
                    .setInputBuffer(ModCbcContent.ANNIHILATION_MEDIUM_CANNON_CARTRIDGE.get().getDefaultInstance());
            level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            // The creature stands in the block just east of the wall, centered in x and z, so the
            // shell meets the wall first and the creature after.
            target.setPos(wall.getX() + 1.5, wall.getY(), wall.getZ() + 0.5);
            level.addFreshEntity(target);

            // The mount's fire input fires the shell; it sweeps its path each tick: the block is deleted and the
            // creature erased.
            ((CannonMountBlockEntity) level.getBlockEntity(mount)).onRedstoneUpdate(false, false, true, false, 15);
            // The shell is taken from the muzzle block before any tick, so the sweep checked below
            // is its first.
            var shell = level.getEntitiesOfClass(AnnihilationProjectile.class, new AABB(muzzle)).getFirst();
            game.server.tickServer();
            assertTrue(level.getBlockState(wall).isAir());
            assertTrue(target.isRemoved());
            // Besides the entity being removed, its UUID is kept in the level's annihilation
            // removal record.
            assertTrue(AnnihilationEntityRemoval.get(level).contains(target.getUUID()));
            // The shell was fired one tick before the current game time and expires LIFETIME_TICKS
            // after that.
            assertEquals(level.getGameTime() - 1 + AnnihilationProjectile.LIFETIME_TICKS, shell.expiryTick());
        } finally {
            level.getEntitiesOfClass(AbstractCannonProjectile.class, new AABB(muzzle).inflate(200)).forEach(Entity::discard);
            cannon.discard();
            target.discard();
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(mount, Blocks.AIR.defaultBlockState());
        }
    }

    /** A creature type of the test's own, registered as a mod registers its entity types. */
    public static final EntityType<Target> TARGET = register("test_target",
            EntityType.Builder.<Target>of(Target::new, MobCategory.MISC).build("test_target"));

    /**
     * Registers the type under create_fire_control_test with the given path and returns it
     * unchanged.
     */
    static <T extends EntityType<?>> T register(String path, T type) {
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("create_fire_control_test", path), type);
        return type;
    }

    /** A plain creature standing in the line of fire. */
    public static final class Target extends PathfinderMob {
        Target(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }
}
