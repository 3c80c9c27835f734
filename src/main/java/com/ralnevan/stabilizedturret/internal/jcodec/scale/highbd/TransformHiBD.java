package com.ralnevan.stabilizedturret.internal.jcodec.scale.highbd;

import com.ralnevan.stabilizedturret.internal.jcodec.common.model.PictureHiBD;

/**
 * Transform interface, given a source picture modifies a destination picture
 * that is supplied
 * 
 */
public interface TransformHiBD {
    /**
     * Same level conventions as Transform.Levels, declared separately for the high-bit-depth
     * pictures.
     */
    public enum Levels {
        STUDIO, PC
    }

    /**
     * Transform picture
     * 
     * @param src
     *            Source picture
     * @param dst
     *            Destination picture
     */
    void transform(PictureHiBD src, PictureHiBD dst);
}
