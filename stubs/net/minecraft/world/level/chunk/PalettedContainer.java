// Stand-in for Minecraft's PalettedContainer (not served by any registry): a 16x16x16 array of values, kept as one value until a different one is written.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final IdMapper<T> registry;
    private final Strategy strategy;
    private final Object single;
    /** Made on the first write of a value other than the initial one. */
    private Object[] values;

    public PalettedContainer(IdMapper<T> registry, T value, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.single = value;
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.registry = other.registry;
        this.strategy = other.strategy;
        this.single = other.single;
        this.values = other.values == null ? null : other.values.clone();
    }

    /** The stand-in keeps no saved chunks, so this codec refuses to read or write. */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMapper<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <R> DataResult<R> encodeStart(DynamicOps<R> ops, PalettedContainer<T> input) {
                return DataResult.error(() -> "Paletted containers are not serialized by the stand-in");
            }

            @Override
            public <R> DataResult<PalettedContainer<T>> parse(DynamicOps<R> ops, R input) {
                return DataResult.error(() -> "Paletted containers are not serialized by the stand-in");
            }
        };
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) (values == null ? single : values[strategy.getIndex(x, y, z)]);
    }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        if (values == null) {
            if (value == single) return old;
            values = new Object[strategy.size()];
            Arrays.fill(values, single);
        }
        values[strategy.getIndex(x, y, z)] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        getAndSet(x, y, z, value);
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) return predicate.test((T) single);
        for (Object value : values) if (predicate.test((T) value)) return true;
        return false;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    /** Grid size of a container: 16 per side for block states, 4 for biomes. */
    public static final class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(4);

        private final int sizeBits;

        private Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int size() {
            return 1 << sizeBits * 3;
        }

        public int getIndex(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }
    }
}
