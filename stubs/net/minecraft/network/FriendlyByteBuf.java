// Stand-in for Minecraft's FriendlyByteBuf (not served by any registry): only the members this mod calls. It wraps a
// real netty ByteBuf, which holds the bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Malformed input fails with IllegalArgumentException, text too long to write with IllegalStateException. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private static final long NBT_QUOTA = 2097152L;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public ByteBuf unwrapSource() {
        return buf;
    }

    // The plain writes return this buffer, so that they chain with the writes above.
    @Override
    public FriendlyByteBuf writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int value) {
        buf.writeByte(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int value) {
        buf.writeShort(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long value) {
        buf.writeLong(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float value) {
        buf.writeFloat(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double value) {
        buf.writeDouble(value);
        return this;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(buf, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(buf);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(buf, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(buf);
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray() {
        return readVarIntArray(readableBytes());
    }

    /** Refuses an array longer than maxLength. */
    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength)
            throw new IllegalArgumentException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        buf.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(buf.readLong());
    }

    public void writeVec3(Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    public Vec3 readVec3() {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    /** UTF-8 bytes after their count as a VarInt; refuses text longer than maxLength chars. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // For text that is too long, Minecraft throws netty's EncoderException, but this stub
        // throws IllegalStateException.
        if (text.length() > maxLength)
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        int maxBytes = maxLength * 3;
        if (byteLength > maxBytes)
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed ("
                    + byteLength + " > " + maxBytes + ")");
        if (byteLength < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero");
        if (byteLength > buf.readableBytes())
            throw new IllegalArgumentException("Not enough bytes in buffer, expected " + byteLength + ", but got " + buf.readableBytes());
        String text = buf.toString(buf.readerIndex(), byteLength, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + byteLength);
        if (text.length() > maxLength)
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length()
                    + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }

    /** The tag's type id then its payload; null is written as the end tag. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) tag = EndTag.INSTANCE;
        try {
            ByteBufOutputStream out = new ByteBufOutputStream(buf);
            out.writeByte(tag.getId());
            tag.write(out);
        } catch (IOException failed) {
            // An IOException while writing becomes netty's EncoderException in Minecraft, but
            // IllegalStateException in this stub.
            throw new IllegalStateException(failed.getMessage(), failed);
        }
        return this;
    }

    /** The compound written by writeNbt, or null when an end tag was written. */
    public CompoundTag readNbt() {
        try {
            ByteBufInputStream in = new ByteBufInputStream(buf);
            byte id = in.readByte();
            if (id == Tag.TAG_END) return null;
            if (TagType.byId(id).load(in, 0, NbtAccounter.create(NBT_QUOTA)) instanceof CompoundTag compound)
                return compound;
            // Minecraft throws netty's DecoderException when the tag read is not a compound, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Not a compound tag: " + id);
        } catch (IOException | IllegalArgumentException failed) {
            throw new IllegalArgumentException(failed.getMessage(), failed);
        }
    }
}
