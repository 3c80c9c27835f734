// Stand-in for Create's ScrollOptionBehaviour (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** A scroll setting choosing one constant of an enum; holds the chosen ordinal. */
public class ScrollOptionBehaviour<E extends Enum<E>> extends BlockEntityBehaviour {
    private final E[] options;
    private int value;

    public ScrollOptionBehaviour(Class<E> enumType, SmartBlockEntity be) {
        super(be);
        this.options = enumType.getEnumConstants();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(options.length - 1, value));
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("ScrollValue", value);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        setValue(tag.getInt("ScrollValue"));
    }
}
