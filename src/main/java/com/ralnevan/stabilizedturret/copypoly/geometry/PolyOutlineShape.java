package com.ralnevan.stabilizedturret.copypoly.geometry;

import com.ralnevan.stabilizedturret.copypoly.mixin.VoxelShapeAccessor;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Outline from the actual triangle list, collision faces for normal block-face clicks.
 * Edges are drawn in exact sixteenth coordinates, not one-pixel voxel segments.
 */
public final class PolyOutlineShape extends VoxelShape {
  private final VoxelShape collision;
  private final Polyhedron poly;

  public PolyOutlineShape(VoxelShape collision, Polyhedron poly) {
    // Shares the collision shape's voxel data, so voxel-based queries match collision.
    super(((VoxelShapeAccessor) collision).fireControl$polyhedronVoxels());
    this.collision = collision;
    this.poly = poly;
  }

  @Override
  public DoubleList getCoords(Direction.Axis axis) {
    return collision.getCoords(axis);
  }

  @Override
  public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
    for (Polyhedron.Edge edge : poly.edges()) {
      Polyhedron.Point a = edge.a();
      Polyhedron.Point b = edge.b();
      // Points are in sixteenths of a block, so x=8 draws at 0.5.
      consumer.consume(a.x() / 16.0, a.y() / 16.0, a.z() / 16.0,
          b.x() / 16.0, b.y() / 16.0, b.z() / 16.0);
    }
  }
}
