/*
 * Adds a recoil-override flag, with setter and getter, to the recoil animation interface.
 */
package com.ralnevan.stabilizedturret.compat.yuushya;

public interface MediumCannonRecoilOverride extends YuushyaCannonRecoilAnimation {

    void stabilizedTurret$setRecoilOverride(boolean enabled);

    boolean stabilizedTurret$hasRecoilOverride();
}
