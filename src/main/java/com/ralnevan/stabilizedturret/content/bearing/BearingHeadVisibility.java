/*
 * Reads and sets a flag that marks a bearing head hidden.
 */
package com.ralnevan.stabilizedturret.content.bearing;

public interface BearingHeadVisibility {
    boolean stabilizedTurret$isBearingHeadHidden();

    void stabilizedTurret$setBearingHeadHidden(boolean hidden);
}
