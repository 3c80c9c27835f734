/*
 * Decides whether a shader pack name denotes Photon from its last path segment, compared
 * case-insensitively.
 */
package com.ralnevan.stabilizedturret.client;

import java.util.Locale;

/** Recognises the Photon shader pack by its file or folder name. */
public final class PhotonShaderPackProfile {

    public static boolean matches(String packName) {
        if (packName == null) return false;
        String name = packName.replace('\\', '/');
        // Backslashes are normalised first, so "packs\Photon_Extra.zip" reduces to
        // "photon_extra.zip" and matches the "photon_" prefix.
        name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.equals("photon")
                || name.startsWith("photon-")
                || name.startsWith("photon_")
                || name.startsWith("photon ")
                || name.equals("photon.zip");
    }

    private PhotonShaderPackProfile() {}
}
