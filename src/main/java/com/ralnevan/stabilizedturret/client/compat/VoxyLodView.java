/*
 * Decides whether an axis-aligned section needs finer detail from a camera view. Sections within a
 * horizontal distance of the camera always refine. Otherwise the box's eight corners are projected
 * into screen coordinates, where the view spans 0 to 1, and an estimated covered area is compared
 * with a threshold. The constructor normalizes the basis vectors and rejects non-positive tangents
 * or area, or a negative distance.
 */
package com.ralnevan.stabilizedturret.client.compat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Decides whether a Voxy section should be refined for a given camera view. */
public record VoxyLodView(
		Vec3 origin,
		Vec3 forward,
		Vec3 right,
		Vec3 up,
		double halfTanX,
		double halfTanY,
		double minimumScreenArea,
		double fullDetailDistance) {
	public VoxyLodView {
		forward = forward.normalize();
		right = right.normalize();
		up = up.normalize();
		if (!(halfTanX > 0 && halfTanY > 0 && minimumScreenArea > 0 && fullDetailDistance >= 0))
			throw new IllegalArgumentException("Invalid Voxy detail view");
	}

	public boolean shouldRefine(AABB section) {
		double dx = Math.max(Math.max(section.minX - origin.x, origin.x - section.maxX), 0);
		double dz = Math.max(Math.max(section.minZ - origin.z, origin.z - section.maxZ), 0);
		// Only X and Z distances count, so a section straight above or below the camera within
		// fullDetailDistance always refines.
		if (dx * dx + dz * dz <= fullDetailDistance * fullDetailDistance) return true;
		double[]
			x = new double[8],
			y = new double[8];
		double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
		for (int i = 0; i < 8; i++) {
			var corner = new Vec3(
					(i & 1) == 0 ? section.minX : section.maxX,
					(i & 2) == 0 ? section.minY : section.maxY,
					(i & 4) == 0 ? section.minZ : section.maxZ)
					.subtract(origin);
			double depth = corner.dot(forward);
			// A corner at or behind the camera plane cannot be projected, so the section refines
			// instead of dividing by a near-zero depth.
			if (depth <= 1.0e-6) return true;
			x[i] = .5 + corner.dot(right) / (2 * depth * halfTanX);
			y[i] = .5 + corner.dot(up) / (2 * depth * halfTanY);
			minX = Math.min(minX, x[i]);
			maxX = Math.max(maxX, x[i]);
			minY = Math.min(minY, y[i]);
			maxY = Math.max(maxY, y[i]);
		}
		// Adds six triangles, three sharing corner 0 and three sharing corner 7; cross gives a
		// parallelogram area, hence the halving.
		double area = (cross(x, y, 0, 1, 2) + cross(x, y, 0, 1, 4) + cross(x, y, 0, 4, 2)
				+ cross(x, y, 7, 6, 5) + cross(x, y, 7, 6, 3) + cross(x, y, 7, 3, 5)) * .5;
		// Also test the area scaled by the frustum stretch at the view corner relative to the section's centre.
		double cx = (minX + maxX - 1) * halfTanX, cy = (minY + maxY - 1) * halfTanY;
		// With both half tangents at 1, the corner factor is 3^1.5 ≈ 5.2; a centred box has a
		// factor of 1, so its area is tested again at about 5.2 times.
		double stretchedCorner = Math.pow(1 + halfTanX * halfTanX + halfTanY * halfTanY, 1.5);
		double stretchedCenter = Math.pow(1 + cx * cx + cy * cy, 1.5);
		return !Double.isFinite(area) || area > minimumScreenArea
				|| area * stretchedCorner / stretchedCenter > minimumScreenArea;
	}

	private static double cross(
			double[] x,
			double[] y,
			int origin,
			int a,
			int b) {
		return Math.abs((x[a] - x[origin]) * (y[b] - y[origin]) - (y[a] - y[origin]) * (x[b] - x[origin]));
	}
}
