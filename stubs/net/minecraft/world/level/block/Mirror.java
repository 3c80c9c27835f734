// Stand-in for Minecraft's Mirror (not served by any registry): mirroring across the north-south or east-west line.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) return direction.getOpposite();
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) return direction.getOpposite();
        return direction;
    }

    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public int mirror(int value, int count) {
        int half = count / 2;
        int offset = value > half ? value - count : value;
        return switch (this) {
            case FRONT_BACK -> (count - offset) % count;
            case LEFT_RIGHT -> (half - offset + count) % count;
            default -> value;
        };
    }
}
