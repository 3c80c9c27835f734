// Stand-in for Minecraft's Brain (not served by any registry): the memories of a mob; behaviours are run by their owners.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
    }
}
