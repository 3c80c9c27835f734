// Stand-in for riftyboi.cbcmodernwarfare.cannon_control.contraption.MountedMediumcannonContraption (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannon_control.contraption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.simibubi.create.api.contraption.ContraptionType;
import com.simibubi.create.content.contraptions.AssemblyException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.IMediumcannonBlockEntity;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlockEntity;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.recoil_barrel.MediumcannonRecoilBarrelBlockEntity;
import riftyboi.cbcmodernwarfare.index.CBCModernWarfareMediumcannonMaterials;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;
import riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonCartridgeItem;

/**
 * A medium cannon on a mount: the line of medium cannon blocks of one material through the assembled block, along its
 * facing, each joined to the next. Its breech (the block closed at the back) is the start position.
 */
public class MountedMediumcannonContraption extends AbstractMountedCannonContraption {
    /** The material the cannon was assembled from; it sets the muzzle speed. */
    protected MediumcannonMaterial cannonMaterial;

    @Override
    public boolean assemble(Level level, BlockPos pos) throws AssemblyException {
        if (!collectCannonBlocks(level, pos)) return false;
        bounds = createBoundsFromExtensionLengths();
        return !blocks.isEmpty();
    }

    /** Collects the cannon through start, both ways along its facing; false when start is no medium cannon block. */
    protected boolean collectCannonBlocks(Level level, BlockPos start) throws AssemblyException {
        BlockState startState = level.getBlockState(start);
        if (!(startState.getBlock() instanceof MediumcannonBlock startBlock)) return false;
        Direction facing = startBlock.getFacing(startState);
        MediumcannonMaterial material = startBlock.getMediumcannonMaterialInLevel(level, startState, start);
        List<BlockPos> line = new ArrayList<>(List.of(start));
        for (Direction direction : new Direction[] {facing, facing.getOpposite()}) {
            BlockPos pos = start.relative(direction);
            while (isConnectedToCannon(level, level.getBlockState(pos), pos, direction, material)) {
                if (line.size() >= getMaxCannonLength()) throw cannonTooLarge();
                line.add(pos);
                pos = pos.relative(direction);
            }
        }
        anchor = start;
        cannonMaterial = material;
        initialOrientation = facing;
        BlockPos breech = start;
        for (BlockPos pos : line) {
            BlockState state = level.getBlockState(pos);
            BlockPos local = pos.subtract(start);
            CompoundTag nbt = getBlockEntityNBT(level, pos);
            blocks.put(local, new StructureTemplate.StructureBlockInfo(local, state, nbt));
            BlockEntity copy = nbt == null ? null : BlockEntity.loadStatic(local, state, nbt, level.registryAccess());
            if (copy != null) presentBlockEntities.put(local, copy);
            if (!((MediumcannonBlock) state.getBlock()).canConnectToSide(state, facing.getOpposite())) breech = pos;
        }
        startPos = breech.subtract(start);
        int along = breech.get(facing.getAxis());
        for (BlockPos pos : line) {
            int offset = (pos.get(facing.getAxis()) - along) * facing.getAxisDirection().getStep();
            frontExtensionLength = Math.max(frontExtensionLength, offset);
            backExtensionLength = Math.max(backExtensionLength, -offset);
        }
        return true;
    }

    /**
     * Whether the block at pos, reached going in direction from the block before it, belongs to the cannon: a medium
     * cannon block of the material lying along the same axis, joined to the block before on the faces between them.
     */
    protected boolean isConnectedToCannon(LevelAccessor level, BlockState state, BlockPos pos, Direction direction,
            MediumcannonMaterial material) {
        BlockPos previousPos = pos.relative(direction.getOpposite());
        BlockState previous = level.getBlockState(previousPos);
        return state.getBlock() instanceof MediumcannonBlock block && previous.getBlock() instanceof MediumcannonBlock previousBlock
                && block.getFacing(state).getAxis() == direction.getAxis()
                && material.equals(block.getMediumcannonMaterialInLevel(level, state, pos))
                && block.canConnectToSide(state, direction.getOpposite())
                && previousBlock.canConnectToSide(previous, direction);
    }

    /**
     * Fires the cartridge chambered in the closed breech: the breech spends it, the round's projectile leaves the
     * centre of the muzzle block along the bore at the speed the material gives this many barrels ahead of the breech,
     * times the round's multiplier, and the cannon recoils.
     */
    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        if (!(presentBlockEntities.get(startPos) instanceof MediumcannonBreechBlockEntity breech) || breech.isOpen()) return;
        ItemStack round = breech.getInputBuffer();
        if (!(round.getItem() instanceof MediumcannonCartridgeItem cartridge)) return;
        AbstractMediumcannonProjectile projectile = cartridge.getMediumcannonProjectile(round, level);
        if (projectile == null) return;
        int barrels = 0;
        while (blocks.containsKey(startPos.relative(initialOrientation, barrels + 1))) barrels++;
        float speed = cannonMaterial.properties().muzzleSpeed(barrels)
                * (float) cartridge.getMediumcannonProperties(round).velocityMultiplier();
        breech.handleFiring();
        launch(level, entity, projectile, startPos.relative(initialOrientation, barrels), speed);
        animate();
    }

    /** Ticks the cannon's blocks. */
    @Override
    public void tick(Level level, PitchOrientedContraptionEntity entity) {
        super.tick(level, entity);
        for (Map.Entry<BlockPos, BlockEntity> entry : presentBlockEntities.entrySet()) {
            if (entry.getValue() instanceof IMediumcannonBlockEntity cannonBlock) cannonBlock.tickFromContraption(level, entity, entry.getKey());
        }
    }

    /** A shot sets the recoil barrels recoiling. */
    @Override
    public void animate() {
        super.animate();
        for (BlockEntity blockEntity : presentBlockEntities.values()) {
            if (blockEntity instanceof MediumcannonRecoilBarrelBlockEntity barrel) barrel.startRecoil();
        }
    }

    @Override
    public CompoundTag writeNBT(HolderLookup.Provider registries, boolean spawnPacket) {
        CompoundTag tag = super.writeNBT(registries, spawnPacket);
        if (cannonMaterial != null) tag.putString("CannonMaterial", cannonMaterial.name());
        return tag;
    }

    @Override
    public void readNBT(Level level, CompoundTag tag, boolean clientData) {
        super.readNBT(level, tag, clientData);
        cannonMaterial = CBCModernWarfareMediumcannonMaterials.byName(tag.getString("CannonMaterial"));
    }

    @Override
    public ContraptionType getType() {
        return null;
    }
}
