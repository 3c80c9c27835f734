// Stand-in for net.minecraft.world.level.saveddata.SavedData (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
