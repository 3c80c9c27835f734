// Stand-in for Mojang's Codec (not served by any registry): only the members this mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Turns values into a serialized form and back. */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** An int codec that refuses values outside [min, max] both ways. */
    static Codec<Integer> intRange(int min, int max) {
        return new Codec<>() {
            private <R> DataResult<R> check(Integer value, java.util.function.Function<Integer, DataResult<R>> then) {
                return value >= min && value <= max ? then.apply(value)
                        : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
                return check(input, value -> INT.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return INT.parse(ops, input).flatMap(value -> check(value, DataResult::success));
            }
        };
    }

    /** A codec that writes nothing and always reads the same value. */
    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                // This stub encodes to ops.empty(), while Mojang's Codec.unit is
                // MapCodec.unit(...).codec(), which encodes to an empty map (an empty JSON object
                // with JsonOps).
                return DataResult.success(ops.empty());
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return DataResult.success(value.get());
            }
        };
    }
}
