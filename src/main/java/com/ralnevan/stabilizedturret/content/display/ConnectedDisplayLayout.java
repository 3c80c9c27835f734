/*
 * Defines a fixed 1697 by 1001 logical canvas drawn across a wall of connected display blocks: a
 * radar map in the left 1000 pixels below a header strip, and a control panel on the right holding
 * tab, button and slider rectangles. locate turns a click on any block of the wall into a canvas
 * coordinate by flood-filling the wall to find its top-left block, measuring its width and height
 * from there, and scaling the hit point across the inset screen area. The radar helpers map world
 * X/Z offsets onto the map and back, and the slider helpers convert between canvas X and range
 * values in both directions. Every member is static and the class keeps no state.
 */
package com.ralnevan.stabilizedturret.content.display;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Logical canvas layout and screen/world coordinate mapping for connected displays. */
public final class ConnectedDisplayLayout {
    public static final int CANVAS_W = 1697;
    public static final int CANVAS_H = 1001;
    public static final int RADAR_W = 1000;
    public static final int HEADER_H = 42;
    public static final int GOD_MODE_X1 = 1480;
    public static final int GOD_MODE_X2 = 1682;
    public static final int GOD_MODE_Y1 = 5;
    public static final int GOD_MODE_Y2 = 37;
    /**
     * The map starts one pixel above the header's bottom, at y 41, so it is 960 pixels tall and
     * centred at (500, 521).
     */
    public static final int RADAR_MAP_Y1 = HEADER_H - 1;
    public static final int RADAR_MAP_H = CANVAS_H - RADAR_MAP_Y1;
    public static final int RADAR_CX = RADAR_W / 2;
    public static final int RADAR_CY = RADAR_MAP_Y1 + RADAR_MAP_H / 2;
    /**
     * A sixteenth of a block is trimmed from every outer edge of the wall; the canvas spans only
     * what is left.
     */
    public static final double SCREEN_INSET = 0.0625D;
    public static final int PANEL_LEFT = RADAR_W;
    public static final int WEAPON_TAB_Y1 = 78;
    public static final int WEAPON_TAB_Y2 = 142;
    public static final int CANNON_TAB_X1 = PANEL_LEFT + 35;
    /**
     * The four weapon tabs run 1035–1180, 1195–1340, 1355–1500 and 1515–1662 with 15-pixel gaps.
     */
    public static final int CANNON_TAB_X2 = CANNON_TAB_X1 + 145;
    public static final int AA_TAB_X1 = CANNON_TAB_X2 + 15;
    public static final int AA_TAB_X2 = AA_TAB_X1 + 145;
    public static final int CRUISE_TAB_X1 = AA_TAB_X2 + 15;
    public static final int CRUISE_TAB_X2 = CRUISE_TAB_X1 + 145;
    public static final int BALLISTIC_TAB_X1 = CRUISE_TAB_X2 + 15;
    public static final int BALLISTIC_TAB_X2 = BALLISTIC_TAB_X1 + 147;
    public static final int CRUISE_TYPE_X1 = CANNON_TAB_X1;
    public static final int CRUISE_TYPE_X2 = BALLISTIC_TAB_X2;
    public static final int CRUISE_TYPE_Y1 = WEAPON_TAB_Y2 + 20;
    public static final int CRUISE_TYPE_Y2 = CRUISE_TYPE_Y1 + 60;
    public static final int SLIDER_X1 = PANEL_LEFT + 65;
    public static final int SLIDER_X2 = PANEL_LEFT + 635;
    public static final int RADAR_SLIDER_Y1 = 291;
    public static final int RADAR_SLIDER_Y2 = RADAR_SLIDER_Y1 + 20;
    public static final int DEFENSE_SLIDER_Y1 = 367;
    public static final int DEFENSE_SLIDER_Y2 = DEFENSE_SLIDER_Y1 + 20;
    public static final int PROXIMITY_SLIDER_Y1 = 443;
    public static final int PROXIMITY_SLIDER_Y2 = PROXIMITY_SLIDER_Y1 + 20;
    /**
     * The generic slider row is the radar slider's row.
     */
    public static final int SLIDER_Y1 = RADAR_SLIDER_Y1;
    public static final int SLIDER_Y2 = RADAR_SLIDER_Y2;
    public static final int AUTO_X1 = PANEL_LEFT + 35;
    public static final int AUTO_X2 = AUTO_X1 + 303;
    public static final int AUTO_DEFENSE_X1 = PANEL_LEFT + 362;
    public static final int AUTO_DEFENSE_X2 = PANEL_LEFT + 662;
    public static final int AUTO_Y1 = 480;
    public static final int AUTO_Y2 = AUTO_Y1 + 54;
    public static final int CRUISE_MULTI_X1 = PANEL_LEFT + 432;
    public static final int CRUISE_MULTI_X2 = PANEL_LEFT + 635;
    public static final int CRUISE_MULTI_Y1 = 564;
    public static final int CRUISE_MULTI_Y2 = CRUISE_MULTI_Y1 + 52;
    public static final int FIRE_X1 = PANEL_LEFT + 35;
    public static final int FIRE_X2 = FIRE_X1 + 303;
    public static final int FIRE_Y1 = 704;
    public static final int FIRE_Y2 = FIRE_Y1 + 80;
    public static final int CLEAR_X1 = PANEL_LEFT + 362;
    public static final int CLEAR_X2 = PANEL_LEFT + 662;
    public static final int CLEAR_Y1 = FIRE_Y1;
    public static final int CLEAR_Y2 = FIRE_Y2;
    public static final int MISSILE_X1 = PANEL_LEFT + 65;
    public static final int MISSILE_X2 = PANEL_LEFT + 635;
    public static final int MISSILE_Y1 = FIRE_Y1 + 56;
    public static final int MISSILE_Y2 = MISSILE_Y1 + 82;

    private ConnectedDisplayLayout() {}

    public record RadarGeometry(double radiusX, double radiusY) {}
    public record RadarPoint(double x, double y) {}
    public record ScreenHit(ConnectedDisplayBlockEntity controller, BlockPos topLeft, int wallWidth, int wallHeight,
                            double canvasX, double canvasY) {}

    public static @Nullable ScreenHit locate(Level level, BlockPos clickedPos, Vec3 hitLocation) {
        BlockState clickedState = level.getBlockState(clickedPos);
        if (!(clickedState.getBlock() instanceof ConnectedDisplayBlock) ||
                !clickedState.hasProperty(ConnectedDisplayBlock.FACING)) return null;

        Direction facing = clickedState.getValue(ConnectedDisplayBlock.FACING);
        BlockPos topLeft = canonicalTopLeft(level, clickedPos, facing);
        if (topLeft == null) return null;
        // The screen's right axis is the opposite of screenLeft: a wall facing NORTH has WEST as
        // its left and EAST as its right.
        Direction right = screenLeft(facing).getOpposite();

        // Both extents are counted outward from the top-left block and are capped at 32 blocks by
        // run.
        int wallWidth = run(level, topLeft, right, facing);
        int wallHeight = run(level, topLeft, Direction.DOWN, facing);
        if (wallWidth < 1 || wallHeight < 1) return null;

        int cellX = coordinateAlong(clickedPos, topLeft, right);
        // Rows are counted downward from the top row of the wall.
        int cellY = topLeft.getY() - clickedPos.getY();
        // A click on a block outside the measured rectangle, as on an irregular wall, gives null.
        if (cellX < 0 || cellX >= wallWidth || cellY < 0 || cellY >= wallHeight) return null;

        double localRight = localAlong(hitLocation, clickedPos, right);
        double localUp = hitLocation.y - clickedPos.getY();
        // The usable size loses one inset on each side, so a wall 3 blocks wide is 2.875 blocks
        // across; the 0.01 floor keeps the divisor above zero. Despite their names, the next two
        // values hold the block length of one canvas pixel, so dividing by them converts blocks to
        // pixels.
        double physicalW = Math.max(0.01D, wallWidth - 2.0D * SCREEN_INSET);
        double physicalH = Math.max(0.01D, wallHeight - 2.0D * SCREEN_INSET);
        double pixelsPerBlockX = physicalW / CANVAS_W;
        double pixelsPerBlockY = physicalH / CANVAS_H;
        double physicalRight = cellX + localRight;
        // physicalUp is measured downward from the wall's top edge: the row index plus the part of
        // the block above the hit.
        double physicalUp = cellY + 1.0D - localUp;
        // Canvas X is measured from the far end of the right axis.
        double canvasX = (wallWidth - SCREEN_INSET - physicalRight) / pixelsPerBlockX;
        // A click on the very top of the wall gives physicalUp 0 and a negative canvasY, which the
        // clamp below turns into 0.
        double canvasY = (physicalUp - SCREEN_INSET) / pixelsPerBlockY;

        // The controller is looked up separately from the top-left block, and a wall without one
        // gives null.
        ConnectedDisplayBlockEntity controller = ConnectedDisplayBlock.findController(level, clickedPos);
        if (controller == null) return null;
        // Clamping puts clicks on the trimmed border onto the nearest canvas edge.
        return new ScreenHit(controller, topLeft, wallWidth, wallHeight,
                clamp(canvasX, 0.0D, CANVAS_W), clamp(canvasY, 0.0D, CANVAS_H));
    }

    /**
     * Returns the highest block of the connected wall, breaking ties by the smallest coordinate
     * along the right axis, which is the wall's top-left block.
     */
    public static @Nullable BlockPos canonicalTopLeft(Level level, BlockPos anyDisplay, Direction facing) {
        Set<BlockPos> connected = collect(level, anyDisplay, facing);
        Direction right = screenLeft(facing).getOpposite();
        BlockPos best = null;
        long bestRight = Long.MAX_VALUE;
        int bestY = Integer.MIN_VALUE;
        for (BlockPos pos : connected) {
            // Projecting in long arithmetic gives each block's position along the right axis
            // without int overflow.
            long rightCoordinate = (long) pos.getX() * right.getStepX() +
                    (long) pos.getZ() * right.getStepZ();
            if (pos.getY() > bestY || (pos.getY() == bestY && rightCoordinate < bestRight)) {
                best = pos;
                bestY = pos.getY();
                bestRight = rightCoordinate;
            }
        }
        return best;
    }

    public static RadarGeometry radarGeometry(int wallWidth, int wallHeight) {
        // The radii are half the map's width and height, 500 and 480 pixels.
        return new RadarGeometry(RADAR_CX, RADAR_CY - RADAR_MAP_Y1);
    }

    /**
     * A point exactly range blocks east of the origin lands at x 1000, the map's right edge; world
     * Z maps to canvas Y so positive Z is drawn lower. A range below 1 is treated as 1 so the
     * divisor is never zero.
     */
    public static RadarPoint radarPoint(Vec3 world, Vec3 origin, double range, RadarGeometry geometry) {
        double safeRange = Math.max(1.0D, range);
        return new RadarPoint(RADAR_CX + (world.x - origin.x) * geometry.radiusX() / safeRange,
                RADAR_CY + (world.z - origin.z) * geometry.radiusY() / safeRange);
    }

    public static Vec3 radarWorldPoint(double canvasX, double canvasY,
                                       Vec3 origin, double range,
                                       RadarGeometry geometry) {
        // A resolution of 0 means the click is not snapped to a grid.
        return radarWorldPoint(canvasX, canvasY, origin, range, geometry, 0);
    }

    public static Vec3 radarWorldPoint(double canvasX, double canvasY,
                                       Vec3 origin, double range,
                                       RadarGeometry geometry, int resolution) {
        // Snaps the click to the centre of a resolution by resolution grid cell; the upper clamp
        // keeps the cell index below resolution. Example: resolution 10 and canvasX 1000 give x
        // 0.9, cell 9, snapped canvasX 950.
        if (resolution > 0) {
            double x = clamp(canvasX / RADAR_W, 0, 1 - 1.0D / resolution);
            double y = clamp((canvasY - RADAR_MAP_Y1) / RADAR_MAP_H, 0,
                    1 - 1.0D / resolution);
            int cellX = (int) Math.floor(x * resolution);
            int cellY = (int) Math.floor(y * resolution);
            canvasX = (cellX + 0.5D) * RADAR_W / resolution;
            canvasY = RADAR_MAP_Y1 + (cellY + 0.5D) * RADAR_MAP_H / resolution;
        }
        double safeX = Math.max(1.0D, geometry.radiusX());
        double safeY = Math.max(1.0D, geometry.radiusY());
        // The inverse of radarPoint; height is taken from the origin.
        return new Vec3(origin.x + (canvasX - RADAR_CX) * Math.max(1.0D, range) / safeX,
                origin.y,
                origin.z + (canvasY - RADAR_CY) * Math.max(1.0D, range) / safeY);
    }

    public static boolean inside(double canvasX, double canvasY,
                                 int x1, int y1, int x2, int y2) {
        // Both bounds are inclusive, so the rectangle's edge pixels count as inside.
        return canvasX >= x1 && canvasX <= x2 && canvasY >= y1 && canvasY <= y2;
    }

    public static double sliderRange(double canvasX) {
        double fraction = clamp((canvasX - SLIDER_X1) / (double) (SLIDER_X2 - SLIDER_X1), 0, 1);
        // Maps the track to 100–10000 in steps of 10. Example: half way gives 100 + 4950 = 5050.
        return Math.round((100.0D + fraction * 9900.0D) / 10.0D) * 10.0D;
    }

    public static double defenseSliderRange(double canvasX) {
        double fraction = clamp((canvasX - SLIDER_X1) / (double) (SLIDER_X2 - SLIDER_X1), 0, 1);
        // The last 0.1% of the track returns 0 as a separate value; below that the range runs from
        // 50 in steps of 10, so fraction 0.998 gives 9980.
        if (fraction >= 0.999D) return 0.0D;
        return 50.0D + Math.round((fraction * 9950.0D) / 10.0D) * 10.0D;
    }

    public static double sliderX(double range) {
        double clamped = clamp(range, 100.0D, 10000.0D);
        // The inverse of sliderRange, clamping the range to 100–10000 first.
        return SLIDER_X1 + ((clamped - 100.0D) / 9900.0D) * (SLIDER_X2 - SLIDER_X1);
    }

    public static double defenseSliderX(double range) {
        // Zero, negative and 10000-or-more ranges all put the knob at the right end, where
        // defenseSliderRange reads back 0.
        if (range <= 0.0D || range >= 10000.0D) return SLIDER_X2;
        double clamped = Math.max(50.0D, Math.min(10000.0D, range));
        return SLIDER_X1 + ((clamped - 50.0D) / 9950.0D) * (SLIDER_X2 - SLIDER_X1);
    }

    public static double proximitySliderRange(double canvasX) {
        double fraction = clamp((canvasX - SLIDER_X1) / (double) (SLIDER_X2 - SLIDER_X1), 0, 1);
        // Maps the track to 1–30 in half steps. Example: half way gives 15.5.
        return Math.round((1.0D + fraction * 29.0D) * 2.0D) / 2.0D;
    }

    public static double proximitySliderX(double range) {
        // Ranges are clamped to 1–30 before mapping back to canvas X.
        double clamped = clamp(range, 1.0D, 30.0D);
        return SLIDER_X1 + ((clamped - 1.0D) / 29.0D) * (SLIDER_X2 - SLIDER_X1);
    }

    /**
     * Breadth-first search over display blocks with the same facing, stepping up, down and both
     * ways along the wall's horizontal axis. The search stops expanding once more than 256 blocks
     * are found, and the origin is always in the result.
     */
    private static Set<BlockPos> collect(Level level, BlockPos origin, Direction facing) {
        Direction right = screenLeft(facing);
        Direction[] searchDirections = {Direction.UP, Direction.DOWN, right, right.getOpposite()};
        Set<BlockPos> found = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        found.add(origin);
        queue.add(origin);
        while (!queue.isEmpty() && found.size() <= 256) {
            BlockPos current = queue.removeFirst();
            for (Direction searchDirection : searchDirections) {
                BlockPos next = current.relative(searchDirection);
                BlockState state = level.getBlockState(next);
                if (!found.contains(next) &&
                        state.getBlock() instanceof ConnectedDisplayBlock &&
                        state.getValue(ConnectedDisplayBlock.FACING) == facing) {
                    found.add(next);
                    queue.add(next);
                }
            }
        }
        return found;
    }

    private static int run(Level level, BlockPos start, Direction direction, Direction facing) {
        // The count includes the start block and stops at the first block that is not a display
        // with the same facing, or at 32.
        int count = 1;
        while (count < 32) {
            BlockPos next = start.relative(direction, count);
            BlockState state = level.getBlockState(next);
            if (!(state.getBlock() instanceof ConnectedDisplayBlock) ||
                    state.getValue(ConnectedDisplayBlock.FACING) != facing) break;
            count++;
        }
        return count;
    }

    private static double localAlong(Vec3 hit, BlockPos block, Direction direction) {
        double value = direction.getAxis() == Direction.Axis.X ? hit.x - block.getX() : hit.z - block.getZ();
        // For a negative direction the offset is measured from the opposite face, so it grows
        // along the direction: a hit 0.25 into the block along X reads as 0.75 toward WEST.
        return direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? value : 1.0D - value;
    }

    private static int coordinateAlong(BlockPos pos, BlockPos origin, Direction direction) {
        // Signed block distance from origin to pos along the direction; blocks behind the origin
        // give negative values.
        BlockPos relative = pos.subtract(origin);
        return relative.getX() * direction.getStepX() +
                relative.getY() * direction.getStepY() +
                relative.getZ() * direction.getStepZ();
    }

    private static Direction screenLeft(Direction facing) {
        return switch (facing) {
            case NORTH -> Direction.WEST;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
            // Vertical facings fall back to WEST.
            default -> Direction.WEST;
        };
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
