// Stand-in for com.yuushya.modelling.blockentity.transformData.TransformBlockData (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.transformData;

import org.joml.Vector3d;
import org.joml.Vector3f;

import net.minecraft.world.level.block.state.BlockState;

public class TransformBlockData {
    public Vector3d pos;
    public Vector3f rot;
    public Vector3f scales;
    public BlockState blockState;
    public boolean isShown;

    public TransformBlockData(Vector3d pos, Vector3f rot, Vector3f scales, BlockState blockState, boolean isShown) {
        this.pos = pos;
        this.rot = rot;
        this.scales = scales;
        this.blockState = blockState;
        this.isShown = isShown;
    }
}
