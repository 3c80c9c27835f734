// Stand-in for Mojang's DynamicOps (not served by any registry): only the members this mod calls.
package com.mojang.serialization;

/** How a serialized form (such as NBT tags) represents plain values. */
public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** The value under the key of a map; an error when the input is no map or lacks the key. */
    default DataResult<T> get(T input, String key) {
        return DataResult.error(() -> "Not a map: " + input);
    }
}
