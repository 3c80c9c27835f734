/*
 * Caches at most one mesh per owner object, reusing it while the caller's stamp is equal and
 * otherwise dropping and rebuilding it. get builds a mesh only when the eligible check passes,
 * then evicts least recently used owners until both the entry limit and the byte limit hold.
 * remove and close release meshes and keep the byte total in step.
 */
package com.ralnevan.stabilizedturret.client.compat;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Size-bounded LRU cache of thermal model meshes, keyed by owner and validated by a model-state stamp. */
public final class ThermalModelMeshCache implements AutoCloseable {
	public record Stamp(
			long revision,
			int light,
			int overlay,
			Object state) {
	}

	private record Entry(
			Stamp stamp,
			ThermalModelMesh mesh) {
	}

	/**
	 * The third constructor argument selects access order, so the first entry is the least
	 * recently used and is evicted first.
	 */
	private final LinkedHashMap<Object, Entry> entries = new LinkedHashMap<>(16, .75F, true);
	private final long maxBytes;
	private final int maxEntries;
	private long bytes;
	private boolean failureLogged;

	public ThermalModelMeshCache(
			int maxEntries,
			long maxBytes) {
		this.maxEntries = maxEntries;
		this.maxBytes = maxBytes;
	}

	public ThermalModelMesh get(
			Object owner,
			Stamp stamp,
			BooleanSupplier eligible,
			Supplier<ThermalModelMesh> build) {
		var entry = entries.get(owner);
		if (entry != null && entry.stamp.equals(stamp)) return entry.mesh;
		remove(owner);
		ThermalModelMesh mesh = null;
		if (eligible.getAsBoolean()) {
			try {
				mesh = build.get();
				// A mesh larger than the whole byte budget could never fit, so it is closed and
				// stored as null.
				if (mesh.bytes() > maxBytes) {
					mesh.close();
					mesh = null;
				}
			} catch (UnsupportedOperationException ignored) {
			} catch (RuntimeException failure) {
				if (!failureLogged) {
					failureLogged = true;
					StabilizedTurret.LOGGER.warn("Unable to cache optional thermal model geometry; using live renderer", failure);
				}
			}
		}
		// A null mesh is still stored under the stamp, so a failed, ineligible or oversized build
		// is not retried until the stamp changes.
		entries.put(owner, new Entry(stamp, mesh));
		if (mesh != null) bytes += mesh.bytes();
		while (entries.size() > maxEntries || bytes > maxBytes) remove(entries.firstEntry().getKey());
		return mesh;
	}

	public void remove(Object owner) {
		var removed = entries.remove(owner);
		if (removed == null || removed.mesh == null) return;
		bytes -= removed.mesh.bytes();
		removed.mesh.close();
	}

	@Override
	public void close() {
		while (!entries.isEmpty()) remove(entries.firstEntry().getKey());
	}
}
