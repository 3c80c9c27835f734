// Stand-in for com.mojang.blaze3d.shaders.FogShape (host/library code not served by any registry): only the members this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
