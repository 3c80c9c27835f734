// Stand-in for Create's RedstoneLinkNetworkHandler (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.redstone.link;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * The wireless redstone networks of each level, by frequency pair. Updating a network gives every
 * listening member the strongest strength transmitted by a living member; members that are no
 * longer alive are dropped. Range is not limited.
 */
public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Set<IRedstoneLinkable> networkOf(LevelAccessor world, IRedstoneLinkable actor) {
        return connections.computeIfAbsent(world, level -> new HashMap<>())
                .computeIfAbsent(actor.getNetworkKey(), key -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        networkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = networkOf(world, actor);
        network.remove(actor);
        if (network.isEmpty()) connections.get(world).remove(actor.getNetworkKey());
        else updateNetworkOf(world, actor);
    }

    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = networkOf(world, actor);
        network.removeIf(member -> !member.isAlive());
        int power = 0;
        for (IRedstoneLinkable member : network) power = Math.max(power, member.getTransmittedStrength());
        for (IRedstoneLinkable member : network)
            if (member.isListening()) member.setReceivedStrength(power);
    }

    /** One frequency item; two frequencies are equal when their items and components are. */
    public static final class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;

        private Frequency(ItemStack stack) {
            this.stack = stack;
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Frequency frequency
                    && (stack.isEmpty() ? frequency.stack.isEmpty()
                            : ItemStack.isSameItemSameComponents(stack, frequency.stack));
        }

        @Override
        public int hashCode() {
            return stack.isEmpty() ? 0 : Objects.hashCode(stack.getItem());
        }
    }
}
