// Stand-in for riftyboi.cbcmodernwarfare.munitions.medium_cannon.MediumcannonAmmoItem (host/library code not served by any registry): the type this mod looks up by name to tell medium cannon rounds.
package riftyboi.cbcmodernwarfare.munitions.medium_cannon;

/** Items that a medium cannon takes as a round. */
public interface MediumcannonAmmoItem {
}
