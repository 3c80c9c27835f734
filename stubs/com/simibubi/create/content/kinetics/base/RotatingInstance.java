// Stand-in for Create's RotatingInstance (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.instance.Instance;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/** An instance spinning about an axis; the stand-in holds its facing, speed and position. */
public class RotatingInstance implements Instance {
    public Direction from = Direction.UP;
    public Direction to = Direction.UP;
    public float rotationalSpeed;
    public int x;
    public int y;
    public int z;
    public boolean deleted;

    public RotatingInstance rotateToFace(Direction from, Direction to) {
        this.from = from;
        this.to = to;
        return this;
    }

    public RotatingInstance setup(KineticBlockEntity blockEntity) {
        rotationalSpeed = blockEntity.getSpeed();
        return this;
    }

    public RotatingInstance setPosition(Vec3i pos) {
        x = pos.getX();
        y = pos.getY();
        z = pos.getZ();
        return this;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
