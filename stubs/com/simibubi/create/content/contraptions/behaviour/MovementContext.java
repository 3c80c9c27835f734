// Stand-in for Create's MovementContext (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** One moving block of a contraption, as its movement behaviour sees it. */
public class MovementContext {
    public Level world;
    public BlockState state;
    public BlockPos localPos;
    public CompoundTag blockEntityData;
    public Contraption contraption;
    public CompoundTag data = new CompoundTag();

    public MovementContext(Level world, StructureTemplate.StructureBlockInfo info, Contraption contraption) {
        this.world = world;
        this.state = info.state();
        this.localPos = info.pos();
        this.blockEntityData = info.nbt();
        this.contraption = contraption;
    }
}
