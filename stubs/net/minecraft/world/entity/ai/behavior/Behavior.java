// Stand-in for net.minecraft.world.entity.ai.behavior.Behavior (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.ai.behavior;

public class Behavior<T> {
}
