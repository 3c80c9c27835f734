/*
 * Detects through reflection whether the Iris shader-pack API reports a pack in use and whether
 * that pack's name matches the Photon profile. It caches both results for callers that choose a
 * thermal rendering route. The lookups fail soft, returning false. A missing Iris class or a
 * failed Photon lookup disables that lookup for the rest of the session, while other Iris errors
 * are retried on every query. Methods ending in "Now" query again and update the cache. The others
 * read the cached flags, combined with the client's thermal aim state.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.lang.reflect.Method;

public final class ThermalRenderMode {
	private static Method irisGetInstance;
	private static Method irisIsShaderPackInUse;
	private static boolean irisLookupComplete;
	private static boolean irisUnavailable;
	private static boolean irisFailureLogged;
	private static boolean shaderPackActive;
	private static boolean photonShaderPackActive;
	private static Method irisGetCurrentPackName;
	/**
	 * Once this is set, it is never cleared, so Photon detection stays off after the first
	 * failure.
	 */
	private static boolean photonLookupFailed;

	public static void refresh() {
		boolean next = queryShaderPackActive();
		boolean nextPhoton = next && queryPhotonPack();
		// The route is logged only when it changes, so calling refresh every frame stays quiet.
		if (next != shaderPackActive || nextPhoton != photonShaderPackActive) {
			shaderPackActive = next;
			photonShaderPackActive = nextPhoton;
			StabilizedTurret.LOGGER.info(
				"Thermal renderer selected: {}",
				nextPhoton ? "Photon direct-color Voxy thermal route"
					: next ? "fixed-light Iris bypass" : "native fixed-light pipeline"
			);
		}
	}

	public static boolean isShaderPackActive() {
		return shaderPackActive;
	}

	/**
	 * This writes the cache as a side effect, so it also affects later calls to the cached
	 * getters.
	 */
	public static boolean isShaderPackInUseNow() {
		boolean active = queryShaderPackActive();
		shaderPackActive = active;
		photonShaderPackActive = active && queryPhotonPack();
		return active;
	}

	public static boolean isPhotonShaderPackInUseNow() {
		return isShaderPackInUseNow() && photonShaderPackActive;
	}

	/**
	 * This uses the cached Photon flag, which is only as fresh as the last refresh or "Now" query.
	 */
	public static boolean isPhotonThermal() {
		return isShaderPackThermal() && photonShaderPackActive;
	}

	public static boolean isPhotonShaderPackActive() {
		return shaderPackActive && photonShaderPackActive;
	}

	public static boolean isNativeThermal() {
		return ClientAimState.isThermal() && !shaderPackActive;
	}

	public static boolean isShaderPackThermal() {
		return ClientAimState.isThermal() && shaderPackActive;
	}

	public static boolean isFixedLightThermal() {
		return ClientAimState.isThermal();
	}

	private static boolean queryShaderPackActive() {
		try {
			if (irisUnavailable) {
				return false;
			}
			// If getMethod throws here, irisLookupComplete stays false, so the lookup is attempted
			// again on the next call.
			if (!irisLookupComplete) {
				Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				irisGetInstance = irisApi.getMethod("getInstance");
				irisIsShaderPackInUse = irisApi.getMethod("isShaderPackInUse");
				irisLookupComplete = true;
			}
			Object api = irisGetInstance.invoke(null);
			// A null or non-Boolean result counts as no pack in use.
			return Boolean.TRUE.equals(irisIsShaderPackInUse.invoke(api));
		} catch (ClassNotFoundException ignored) {
			irisLookupComplete = true;
			irisUnavailable = true;
			return false;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			// The warning is logged once per session, but the failure is not cached, so each later
			// query tries Iris again.
			if (!irisFailureLogged) {
				irisFailureLogged = true;
				StabilizedTurret.LOGGER.warn(
					"Unable to read Iris shader-pack state; using native thermal rendering",
					failure
				);
			}
			return false;
		}
	}

	private static boolean queryPhotonPack() {
		if (photonLookupFailed) {
			return false;
		}
		try {
			if (irisGetCurrentPackName == null) {
				irisGetCurrentPackName = Class.forName("net.irisshaders.iris.Iris")
					.getMethod("getCurrentPackName");
			}
			// If the returned value is not a String, the cast throws ClassCastException, which the
			// catch below handles as a permanent lookup failure.
			return PhotonShaderPackProfile.matches(
				(String) irisGetCurrentPackName.invoke(null)
			);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			photonLookupFailed = true;
			StabilizedTurret.LOGGER.warn(
				"Unable to identify Photon; retaining the generic Iris thermal route",
				failure
			);
			return false;
		}
	}

	private ThermalRenderMode() {
	}
}
