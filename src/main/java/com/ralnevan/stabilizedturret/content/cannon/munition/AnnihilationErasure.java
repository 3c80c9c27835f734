/*
 * Callers cast entities to this type so they can erase them outright, without any damage.
 */
package com.ralnevan.stabilizedturret.content.cannon.munition;

public interface AnnihilationErasure {

    void stabilizedTurret$erase();
}
