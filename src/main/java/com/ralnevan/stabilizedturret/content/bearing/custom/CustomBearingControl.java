/*
 * Server-side query and command interface for a custom bearing: find resolves the bearing at a
 * cell, state reports angles, limits, speed and the active input, and setTargetAngleDegrees
 * reports why a command was refused.
 */
package com.ralnevan.stabilizedturret.content.bearing.custom;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Server-side control handle for a custom bearing block. */
public interface CustomBearingControl {
	record State(
		boolean assembled,
		boolean structureLoaded,
		double currentAngleDegrees,
		double targetAngleDegrees,
		double negativeLimitDegrees,
		double positiveLimitDegrees,
		double configuredSpeedRpm,
		Input input
	) {}

	enum Input {
		REST_ANGLE,
		EXTERNAL,
		FLIGHT_COMPUTER,
		REDSTONE,
		FIRE_CONTROL,
		KINETIC,
		HOLD
	}

	enum CommandResult {
		ACCEPTED,
		INVALID_ANGLE,
		UNAVAILABLE,
		NOT_ASSEMBLED,
		REDSTONE_ACTIVE,
		FLIGHT_COMPUTER_ACTIVE,
		FIRE_CONTROL_ACTIVE
	}

	/**
	 * Throws IllegalStateException off the server thread, and is empty when no bearing is found at
	 * the cell.
	 */
	static Optional<CustomBearingControl> find(ServerLevel level, BlockPos cell) {
		if (!level.getServer().isSameThread()) {
			throw new IllegalStateException("Bearing control requires the server thread");
		}
		var bearing = CustomBearings.at(level, cell);
		return bearing == null ? Optional.empty() : Optional.of(bearing.controller());
	}

	Optional<State> state();

	CommandResult setTargetAngleDegrees(double degrees);

	void releaseTarget();
}
