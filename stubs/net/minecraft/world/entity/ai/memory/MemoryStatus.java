// Stand-in for Minecraft's MemoryStatus (not served by any registry): what a behaviour needs of a memory.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
