// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (not served by any registry): builds a spec of
// typed values on night-config, checks and corrects a loaded file against it, and reads, sets and saves the values.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Unlike NeoForge's ModConfigSpec, this stub has no restart types (no worldRestart or gameRestart
 * on the builder) and no getLevelComment, so only correct reads the level comments it collects,
 * when it writes them into a file.
 */
public class ModConfigSpec implements IConfigSpec {
    private final Config spec;
    private final Config values;
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(Config spec, Config values, Map<List<String>, String> levelComments,
            Map<List<String>, String> levelTranslationKeys) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
    }

    private static Config newConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    /** The value specs, nested like the file. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The ConfigValue objects, nested like the file. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    /** Writes the loaded values to their file. */
    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        loadedConfig.save();
    }

    @Override
    public boolean isEmpty() {
        return spec.isEmpty();
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        this.loadedConfig = config;
        forEachValue(values, ConfigValue::clearCache);
    }

    private static void forEachValue(UnmodifiableConfig group, java.util.function.Consumer<ConfigValue<?>> action) {
        for (Object entry : group.valueMap().values()) {
            if (entry instanceof ConfigValue<?> value) action.accept(value);
            else if (entry instanceof UnmodifiableConfig child) forEachValue(child, action);
        }
    }

    @Override
    public int correct(CommentedConfig config) {
        return correct(spec, config, new ArrayList<>());
    }

    private int correct(UnmodifiableConfig specGroup, CommentedConfig config, List<String> parent) {
        int changes = 0;
        Map<String, Object> present = config.valueMap();
        for (Map.Entry<String, Object> entry : specGroup.valueMap().entrySet()) {
            String key = entry.getKey();
            List<String> path = new ArrayList<>(parent);
            path.add(key);
            Object found = present.get(key);
            if (entry.getValue() instanceof UnmodifiableConfig childSpec) {
                CommentedConfig child;
                if (found instanceof CommentedConfig existing) {
                    child = existing;
                } else {
                    changes++;
                    child = config.createSubConfig();
                    present.put(key, child);
                }
                String comment = levelComments.get(path);
                if (comment != null) config.setComment(key, comment);
                changes += correct(childSpec, child, path);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                if (!valueSpec.test(found)) {
                    changes++;
                    present.put(key, valueSpec.correct(found));
                }
                if (valueSpec.getComment() != null) config.setComment(key, valueSpec.getComment());
            }
        }
        for (String key : new ArrayList<>(present.keySet())) {
            if (!specGroup.valueMap().containsKey(key)) {
                changes++;
                present.remove(key);
                config.removeComment(key);
            }
        }
        // Entries are kept in the order the spec defines them.
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (String key : specGroup.valueMap().keySet()) ordered.put(key, present.get(key));
        present.clear();
        present.putAll(ordered);
        return changes;
    }

    Object readRaw(List<String> path) {
        if (loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return loadedConfig.config().get(path);
    }

    void writeRaw(List<String> path, Object value) {
        if (loadedConfig == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
        loadedConfig.config().set(path, value);
    }

    public static class Builder {
        private final Config storage = newConfig();
        private final Config values = newConfig();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        private String translationKey;
        private final List<ConfigValue<?>> defined = new ArrayList<>();

        public Builder comment(String comment) {
            this.comment = new String[] {comment};
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = comment.clone();
            return this;
        }

        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            List<String> key = List.copyOf(currentPath);
            if (comment.length > 0) levelComments.put(key, String.join("\n", comment));
            if (translationKey != null) levelTranslationKeys.put(key, translationKey);
            clearContext();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) currentPath.removeLast();
            return this;
        }

        private void clearContext() {
            comment = new String[0];
            translationKey = null;
        }

        private <T, V extends ConfigValue<T>> V register(String path, ValueSpec valueSpec, V value) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(split(path));
            if (storage.contains(fullPath)) throw new IllegalArgumentException("Config key " + fullPath + " defined twice");
            valueSpec.comment = comment.length == 0 ? null : String.join("\n", comment);
            valueSpec.translationKey = translationKey;
            clearContext();
            storage.set(fullPath, valueSpec);
            value.path = List.copyOf(fullPath);
            value.valueSpec = valueSpec;
            values.set(fullPath, value);
            defined.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> clazz = defaultValue.getClass();
            return define(path, defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            return define(path, () -> defaultValue, validator, defaultValue.getClass());
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator, Class<?> clazz) {
            ValueSpec valueSpec = new ValueSpec(defaultSupplier, validator, clazz, null);
            return register(path, valueSpec, new ConfigValue<T>(defaultSupplier));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            Supplier<Boolean> supplier = () -> defaultValue;
            ValueSpec valueSpec = new ValueSpec(supplier, o -> o instanceof Boolean, Boolean.class, null);
            return register(path, valueSpec, new BooleanValue(supplier));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            Supplier<Integer> supplier = () -> defaultValue;
            return register(path, new ValueSpec(supplier, range::test, Integer.class, range), new IntValue(supplier));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            Range<Long> range = new Range<>(Long.class, min, max);
            Supplier<Long> supplier = () -> defaultValue;
            return register(path, new ValueSpec(supplier, range::test, Long.class, range), new LongValue(supplier));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            Supplier<Double> supplier = () -> defaultValue;
            return register(path, new ValueSpec(supplier, range::test, Double.class, range), new DoubleValue(supplier));
        }

        /** Enum values are kept in the file by name; names match ignoring case. */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            Supplier<V> supplier = () -> defaultValue;
            ValueSpec valueSpec = new ValueSpec(supplier, o -> EnumValue.parse(clazz, o) != null, clazz, null) {
                @Override
                public Object correct(Object value) {
                    V parsed = EnumValue.parse(clazz, value);
                    return parsed != null ? parsed.name() : defaultValue.name();
                }
            };
            return register(path, valueSpec, new EnumValue<>(supplier, clazz));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            Supplier<List<? extends T>> supplier = () -> defaultValue;
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            ValueSpec valueSpec = new ValueSpec(supplier, validator, List.class, null) {
                @Override
                public Object correct(Object value) {
                    if (!(value instanceof List<?> list)) return new ArrayList<>(defaultValue);
                    List<Object> kept = new ArrayList<>(list);
                    kept.removeIf(elementValidator.negate());
                    return kept;
                }
            };
            return register(path, valueSpec, new ConfigValue<List<? extends T>>(supplier));
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(storage, values, Map.copyOf(levelComments), Map.copyOf(levelTranslationKeys));
            defined.forEach(value -> value.spec = built);
            return built;
        }
    }

    /** A numeric bound; values are corrected to the nearest end. */
    public static class Range<V extends Comparable<? super V>> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        private Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
            if (min.compareTo(max) > 0) throw new IllegalArgumentException("Range min must be less then max.");
        }

        public boolean test(Object value) {
            if (!clazz.isInstance(value)) return false;
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        public Object correct(Object value, Object def) {
            if (!(value instanceof Number number)) return def;
            Object converted = convert(number);
            if (converted == null) return def;
            V v = clazz.cast(converted);
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }

        private Object convert(Number number) {
            if (clazz == Integer.class) return number.longValue() > Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : number.longValue() < Integer.MIN_VALUE ? Integer.MIN_VALUE : number.intValue();
            if (clazz == Long.class) return number.longValue();
            if (clazz == Double.class) return number.doubleValue();
            return null;
        }

        @Override
        public String toString() {
            if (clazz == Integer.class) {
                if (max.equals(Integer.MAX_VALUE)) return "> " + min;
                if (min.equals(Integer.MIN_VALUE)) return "< " + max;
            }
            return min + " ~ " + max;
        }
    }

    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;
        private final Class<?> clazz;
        private final Range<?> range;
        String comment;
        String translationKey;

        private ValueSpec(Supplier<?> supplier, Predicate<Object> validator, Class<?> clazz, Range<?> range) {
            this.supplier = supplier;
            this.validator = validator;
            this.clazz = clazz;
            this.range = range;
        }

        public String getComment() {
            if (range == null) return comment;
            String allowed = "Range: " + range;
            return comment == null ? allowed : comment + "\n" + allowed;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        public Object correct(Object value) {
            return range == null ? getDefault() : range.correct(value, getDefault());
        }

        public Object getDefault() {
            return supplier.get();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        List<String> path;
        ValueSpec valueSpec;
        ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(Supplier<T> defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        /** The current value; throws before the spec is loaded. */
        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (cachedValue == null) cachedValue = getRaw();
            return cachedValue;
        }

        @SuppressWarnings("unchecked")
        public T getRaw() {
            return getRaw(spec.readRaw(path), path, defaultSupplier);
        }

        @SuppressWarnings("unchecked")
        protected T getRaw(Object raw, List<String> path, Supplier<T> defaultSupplier) {
            return raw == null ? defaultSupplier.get() : (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public ValueSpec getSpec() {
            return valueSpec;
        }

        /** Sets the loaded value; it reaches the file on save(). */
        public void set(T value) {
            if (spec == null) throw new IllegalStateException("Cannot set config value before spec is built");
            spec.writeRaw(path, toStored(value));
            cachedValue = null;
        }

        protected Object toStored(T value) {
            return value;
        }

        public void save() {
            if (spec == null) throw new IllegalStateException("Cannot save config value before spec is built");
            spec.save();
        }

        public void clearCache() {
            cachedValue = null;
        }

        @Override
        public String toString() {
            return "ConfigValue" + path;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Supplier<Integer> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        protected Integer getRaw(Object raw, List<String> path, Supplier<Integer> defaultSupplier) {
            return raw instanceof Number number ? number.intValue() : defaultSupplier.get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Supplier<Long> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        protected Long getRaw(Object raw, List<String> path, Supplier<Long> defaultSupplier) {
            return raw instanceof Number number ? number.longValue() : defaultSupplier.get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Supplier<Double> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        protected Double getRaw(Object raw, List<String> path, Supplier<Double> defaultSupplier) {
            return raw instanceof Number number ? number.doubleValue() : defaultSupplier.get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Supplier<T> defaultSupplier, Class<T> clazz) {
            super(defaultSupplier);
            this.clazz = clazz;
        }

        static <E extends Enum<E>> E parse(Class<E> clazz, Object value) {
            if (clazz.isInstance(value)) return clazz.cast(value);
            if (value instanceof String name) {
                for (E constant : clazz.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name.toUpperCase(Locale.ROOT))) return constant;
                }
            }
            return null;
        }

        @Override
        protected T getRaw(Object raw, List<String> path, Supplier<T> defaultSupplier) {
            T parsed = parse(clazz, raw);
            return parsed != null ? parsed : defaultSupplier.get();
        }

        @Override
        protected Object toStored(T value) {
            return value.name();
        }
    }

}
