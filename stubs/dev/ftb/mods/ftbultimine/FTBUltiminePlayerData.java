// Stand-in for dev.ftb.mods.ftbultimine.FTBUltiminePlayerData (host/library code not served by any registry): only the members this mod calls.
package dev.ftb.mods.ftbultimine;

public class FTBUltiminePlayerData {
}
