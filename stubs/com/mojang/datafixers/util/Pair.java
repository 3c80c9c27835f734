// Stand-in for com.mojang.datafixers.util.Pair (host/library code not served by any registry): only the members this mod calls.
package com.mojang.datafixers.util;

public class Pair<T0, T1> {
}
