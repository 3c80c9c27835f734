// Stand-in for Minecraft's DirectionProperty (not served by any registry): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name) {
        return create(name, direction -> true);
    }

    public static DirectionProperty create(String name, Predicate<Direction> filter) {
        List<Direction> list = new ArrayList<>();
        for (Direction direction : Direction.values()) if (filter.test(direction)) list.add(direction);
        return new DirectionProperty(name, list);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }

    public static DirectionProperty create(String name, Collection<Direction> values) {
        return new DirectionProperty(name, values);
    }
}
