/*
 * Names the two interpolation filters a scaler can be asked to use.
 */
package com.ralnevan.stabilizedturret.internal.jcodec.scale;

public enum InterpFilter {
    LANCZOS, BICUBIC
}
