// Stand-in for Minecraft's ByteBufCodecs (not served by any registry): only the members this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.VarInt;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    private ByteBufCodecs() {
    }

    /** UTF-8 text after its byte count as a VarInt; refuses text longer than maxLength chars. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        // Text that is too long throws IllegalStateException here, and a bad length or overlong
        // result throws IllegalArgumentException, where Minecraft throws netty's EncoderException
        // and DecoderException.
        return StreamCodec.of((buffer, text) -> {
            if (text.length() > maxLength)
                throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            VarInt.write(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }, buffer -> {
            int length = VarInt.read(buffer);
            if (length < 0 || length > maxLength * 3 || length > buffer.readableBytes())
                throw new IllegalArgumentException("Bad string length " + length);
            String text = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
            buffer.readerIndex(buffer.readerIndex() + length);
            if (text.length() > maxLength)
                throw new IllegalArgumentException("String too long (" + text.length() + " > " + maxLength + ")");
            return text;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A list as its size (a VarInt) then the elements; refuses more than maxSize elements both ways. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        // Size limits throw IllegalStateException and IllegalArgumentException here, not the
        // EncoderException and DecoderException of Minecraft's codec.
        return element -> StreamCodec.of((buffer, values) -> {
            if (values.size() > maxSize)
                throw new IllegalStateException(values.size() + " elements exceeded max size of: " + maxSize);
            VarInt.write(buffer, values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = VarInt.read(buffer);
            if (size < 0 || size > maxSize)
                throw new IllegalArgumentException(size + " elements exceeded max size of: " + maxSize);
            List<V> values = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(element.decode(buffer));
            return values;
        });
    }
}
