// Stand-in for com.cbc_terminal_ballistics.data.MaterialStats (host/library code not served by any registry): only the members this mod calls.
package com.cbc_terminal_ballistics.data;

public record MaterialStats(String surface, double toughnessMultiplier, double brittleness, double ductility,
                            double spallMultiplier, double caliberDamageScale) {
}
