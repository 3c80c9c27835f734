/*
 * Mixes the cannon provider and interactable interfaces into eight block classes, so assembly code
 * can ask each part for its contraption, facing, cast shape and completeness. A part whose
 * registry path ends in "breech" acts as the breech and all others as barrels. Once assembled,
 * only a breech forwards player interaction to the autocannon contraption's magazine handling.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoCannonCompat;
import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoMountedAutocannonContraption;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.CannonContraptionProviderBlock;
import rbasamoyai.createbigcannons.cannons.InteractableCannonBlock;
import rbasamoyai.createbigcannons.crafting.casting.CannonCastShape;

// Lets Mianbao's autocannon and rotary cannon parts assemble as Create Big Cannons autocannons.
@Pseudo
@Mixin(targets = {
        "net.mcreator.myfirstmod.block.AutocannonbreechBlock",
        "net.mcreator.myfirstmod.block.AutocannonwidebarrelBlock",
        "net.mcreator.myfirstmod.block.AutocannonmidbarrelBlock",
        "net.mcreator.myfirstmod.block.AutocannonfinebarrelBlock",
        "net.mcreator.myfirstmod.block.AutocannonmuzzlebrakeBlock",
        "net.mcreator.myfirstmod.block.RotarycannonbreechBlock",
        "net.mcreator.myfirstmod.block.RotarycannonbarrelBlock",
        "net.mcreator.myfirstmod.block.RotarygunbarrelBlock"
}, remap = false)
public abstract class MianbaoCannonBlockMixin implements CannonContraptionProviderBlock, InteractableCannonBlock {
    // Collision uses the state's outline shape for the same context, so what entities bump into
    // matches the selectable shape.
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getShape(level, pos, context);
    }

    @Override
    public AbstractMountedCannonContraption getCannonContraption() {
        // A new contraption is built on each call; nothing is shared between assemblies.
        return new MianbaoMountedAutocannonContraption();
    }

    @Override
    public Direction getFacing(BlockState state) {
        // Facing is read from the block state by the compat helper rather than from a property
        // these classes declare.
        return MianbaoCannonCompat.facing(state);
    }

    @Override
    public CannonCastShape getCannonShape() {
        // The registry path decides the shape: a path ending in "breech" gives AUTOCANNON_BREECH,
        // while any other listed part, the muzzle brake included, gives AUTOCANNON_BARREL.
        return MianbaoCannonCompat.id((Block) (Object) this).getPath().endsWith("breech")
                ? CannonCastShape.AUTOCANNON_BREECH : CannonCastShape.AUTOCANNON_BARREL;
    }

    @Override
    public boolean isComplete(BlockState state) {
        // Every state counts as complete, so no state of these parts holds back assembly.
        return true;
    }

    @Override
    public boolean onInteractWhileAssembled(Player player, BlockPos localPos, Direction side,
            InteractionHand hand, Level level, Contraption contraption, BlockEntity blockEntity,
            StructureTemplate.StructureBlockInfo info,
            PitchOrientedContraptionEntity entity) {
        // A hand interaction reaches the magazine only when a breech sits inside the matching
        // autocannon contraption; otherwise false reports it as unhandled.
        if (MianbaoCannonCompat.id((Block) (Object) this).getPath().endsWith("breech")
                && contraption instanceof MianbaoMountedAutocannonContraption mountedAutocannon) {
            return mountedAutocannon.interactWithMagazine(player, hand, level, entity);
        }
        return false;
    }
}
