// Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}
