// Stand-in for Minecraft's MemoryModuleType (not served by any registry): the kinds of memory a brain keeps.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> PATH = new MemoryModuleType<>("path");
    public static final MemoryModuleType<Object> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
