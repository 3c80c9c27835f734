// Stand-in for com.yuushya.modelling.blockentity.transformData.TransformItemData (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.transformData;

import org.joml.Vector3d;
import org.joml.Vector3f;

import net.minecraft.world.item.ItemStack;

public class TransformItemData {
    public Vector3d pos = new Vector3d();
    public Vector3f rot = new Vector3f();
    public Vector3f scales = new Vector3f(1.0F, 1.0F, 1.0F);
    public ItemStack itemStack = ItemStack.EMPTY;
    public boolean isShown = true;
    public boolean enableBlock;
    public int color = 0xFFFFFF;
}
