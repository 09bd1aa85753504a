// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

/**
 * The values of one config file: their paths, defaults, comments and validators. A loaded file is
 * attached with {@link #setConfig}; until then, reading a value throws.
 */
public class ForgeConfigSpec {
    /** Keys in definition order; each node is a ValueSpec or a nested Map (a section). */
    private final Map<String, Object> spec;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Map<String, Object> spec, Map<List<String>, String> sectionComments) {
        this.spec = spec;
        this.sectionComments = sectionComments;
    }

    /** Attaches the loaded file, or detaches with null. */
    public void setConfig(CommentedConfig config) {
        // This only stores the config, while Forge's setConfig also corrects and saves an invalid
        // config and clears cached values.
        childConfig = config;
    }

    /**
     * Writes defaults (with comments) for missing, wrong-type, out-of-range or otherwise invalid
     * values, removes entries the spec does not know and puts keys in definition order. Returns
     * the number of changes; 0 means the config was already correct.
     */
    public int correct(CommentedConfig config) {
        return correct(spec, config, List.of());
    }

    @SuppressWarnings("unchecked")
    private int correct(Map<String, Object> level, CommentedConfig config, List<String> parent) {
        int changes = 0;
        for (Map.Entry<String, Object> entry : level.entrySet()) {
            List<String> key = List.of(entry.getKey());
            Object value = config.get(key);
            String comment;
            if (entry.getValue() instanceof Map<?, ?> section) {
                if (!(value instanceof CommentedConfig)) {
                    value = config.createSubConfig();
                    config.set(key, value);
                    changes++;
                }
                List<String> path = new ArrayList<>(parent);
                path.add(entry.getKey());
                changes += correct((Map<String, Object>) section, (CommentedConfig) value, path);
                comment = sectionComments.get(path);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                if (!valueSpec.test(value)) {
                    config.set(key, valueSpec.defaultValue());
                    changes++;
                }
                comment = valueSpec.comment;
            }
            if (!Objects.equals(comment, config.getComment(key))) {
                config.setComment(key, comment);
                changes++;
            }
        }
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            if (!level.containsKey(key)) {
                config.remove(List.of(key));
                changes++;
            }
        }
        if (!new ArrayList<>(config.valueMap().keySet()).equals(new ArrayList<>(level.keySet()))) {
            Map<String, Object> values = new HashMap<>(config.valueMap());
            Map<String, String> comments = new HashMap<>(config.commentMap());
            config.clear();
            for (String key : level.keySet()) {
                config.set(List.of(key), values.get(key));
                config.setComment(List.of(key), comments.get(key));
            }
            changes++;
        }
        return changes;
    }

    private static final class ValueSpec {
        final String comment;
        final Supplier<?> defaultSupplier;
        final Predicate<Object> validator;

        ValueSpec(String comment, Supplier<?> defaultSupplier, Predicate<Object> validator) {
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        Object defaultValue() {
            return defaultSupplier.get();
        }

        boolean test(Object value) {
            return value != null && validator.test(value);
        }
    }

    public static class Builder {
        private final Map<String, Object> spec = new LinkedHashMap<>();
        private final Map<List<String>, String> sectionComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment;

        /** Applies to the next define or push. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            for (String part : split(path)) {
                currentPath.add(part);
                level(currentPath.subList(0, currentPath.size() - 1)).computeIfAbsent(part, k -> new LinkedHashMap<String, Object>());
            }
            if (comment != null) sectionComments.put(List.copyOf(currentPath), String.join("\n", comment));
            comment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, () -> defaultValue, o -> o instanceof Boolean, null, BooleanValue::new);
        }

        /** Valid values are instances of the default's class. */
        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(path, () -> defaultValue, type::isInstance, null, ConfigValue::new);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, () -> defaultValue, o -> integral(o) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    range(min, max), IntValue::new);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, () -> defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    range(min, max), DoubleValue::new);
        }

        /** Stored as the constant's name; names match ignoring case. */
        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            List<String> names = new ArrayList<>();
            for (E constant : type.getEnumConstants()) names.add(constant.name());
            return add(path, defaultValue::name, o -> EnumValue.parse(type, o) != null, "Allowed Values: " + String.join(", ", names),
                    p -> new EnumValue<>(p, type));
        }

        /** Valid values are lists whose every element passes the validator. */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(path, () -> new ArrayList<>(defaultValue), o -> o instanceof List<?> list && list.stream().allMatch(elementValidator),
                    null, ConfigValue::new);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(spec, sectionComments);
            for (ConfigValue<?> value : values) value.spec = built;
            return built;
        }

        private <V extends ConfigValue<?>> V add(String path, Supplier<?> defaultValue, Predicate<Object> validator, String rangeLine,
                Function<List<String>, V> factory) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(split(path));
            List<String> lines = new ArrayList<>();
            if (comment != null) lines.addAll(Arrays.asList(comment));
            if (rangeLine != null) lines.add(rangeLine);
            comment = null;
            level(fullPath.subList(0, fullPath.size() - 1)).put(fullPath.get(fullPath.size() - 1),
                    new ValueSpec(lines.isEmpty() ? null : String.join("\n", lines), defaultValue, validator));
            V value = factory.apply(List.copyOf(fullPath));
            values.add(value);
            return value;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> level(List<String> path) {
            Map<String, Object> level = spec;
            for (String part : path) level = (Map<String, Object>) level.get(part);
            return level;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static boolean integral(Object o) {
            return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
        }

        private static String range(Object min, Object max) {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path) {
            this.path = path;
        }

        /** The loaded value; throws before the config is loaded. */
        @Override
        public T get() {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            // The config is read on every call, while Forge caches the value until a reload. A
            // missing key gives null here, and IntValue and DoubleValue throw on it, while Forge
            // falls back to the default.
            return convert(spec.childConfig.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path) {
            super(path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path) {
            super(path);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path) {
            super(path);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, Class<T> type) {
            super(path);
            this.type = type;
        }

        @Override
        T convert(Object raw) {
            return parse(type, raw);
        }

        static <T extends Enum<T>> T parse(Class<T> type, Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (!(raw instanceof String name)) return null;
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }
    }
}
