// Stand-in for net.minecraft.world.entity.ai.behavior.BehaviorControl (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.ai.behavior;

public class BehaviorControl<T> {
}
