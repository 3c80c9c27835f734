// Stand-in for rbasamoyai.createbigcannons.cannons.ItemCannonBehavior (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.cannons;

import java.util.EnumSet;
import java.util.Set;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Holds which faces of a cannon block are connected and welded. */
public class ItemCannonBehavior extends BlockEntityBehaviour {
    private final Set<Direction> connectedFaces = EnumSet.noneOf(Direction.class);
    private final Set<Direction> weldedFaces = EnumSet.noneOf(Direction.class);

    public ItemCannonBehavior(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    public void setConnectedFace(Direction face, boolean connected) {
        if (connected) this.connectedFaces.add(face);
        else this.connectedFaces.remove(face);
    }

    public void setWelded(Direction face, boolean welded) {
        if (welded) this.weldedFaces.add(face);
        else this.weldedFaces.remove(face);
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("Connected", mask(this.connectedFaces));
        tag.putInt("Welded", mask(this.weldedFaces));
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        unmask(tag.getInt("Connected"), this.connectedFaces);
        unmask(tag.getInt("Welded"), this.weldedFaces);
    }

    private static int mask(Set<Direction> faces) {
        int mask = 0;
        for (Direction face : faces) mask |= 1 << face.ordinal();
        return mask;
    }

    private static void unmask(int mask, Set<Direction> faces) {
        faces.clear();
        for (Direction face : Direction.values())
            if ((mask & (1 << face.ordinal())) != 0) faces.add(face);
    }
}
