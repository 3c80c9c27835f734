/*
 * Recoil animation hooks: start a recoil in a direction, advance it each tick, and read its
 * per-frame offset and direction.
 */
package com.ralnevan.stabilizedturret.compat.yuushya;

import net.minecraft.core.Direction;

public interface YuushyaCannonRecoilAnimation {

    void stabilizedTurret$startRecoil(Direction direction);

    void stabilizedTurret$tickRecoil();

    float stabilizedTurret$getRecoilOffset(float partialTick);

    Direction stabilizedTurret$getRecoilDirection();
}
