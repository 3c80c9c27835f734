// Stand-in for com.mojang.math.Axis (host/library code not served by any registry): only the members this mod calls.
package com.mojang.math;

public class Axis {
}
