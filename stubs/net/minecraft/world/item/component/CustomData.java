// Stand-in for Minecraft's CustomData (not served by any registry): a free-form compound tag kept on a stack.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /** Reads and writes the tag itself; only NBT forms are supported. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) {
            return ops instanceof net.minecraft.nbt.NbtOps ? DataResult.success((T) input.copyTag())
                    : DataResult.error(() -> "Custom data is only written as NBT");
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            // A string holding the tag as text is rejected in this stub. Minecraft's codec also
            // accepts that text form and parses it.
            return input instanceof CompoundTag tag ? DataResult.success(of(tag))
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    public static final StreamCodec<FriendlyByteBuf, CustomData> STREAM_CODEC =
            StreamCodec.of((buffer, data) -> buffer.writeNbt(data.tag), buffer -> {
                CompoundTag tag = buffer.readNbt();
                return tag == null ? EMPTY : of(tag);
            });

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(tag);
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(tag));
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
