package com.ralnevan.stabilizedturret.internal.jcodec.scale;

import com.ralnevan.stabilizedturret.internal.jcodec.common.model.Picture;

/**
 * Transform interface, given a source picture modifies a destination picture
 * that is supplied
 * 
 */
public interface Transform {
    /**
     * Sample range convention: STUDIO for limited-range levels, PC for full-range levels.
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
    public void transform(Picture src, Picture dst);
}
