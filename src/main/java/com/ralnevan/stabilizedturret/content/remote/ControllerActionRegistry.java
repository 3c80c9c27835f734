/*
 * Fans controller channel press and release events out to registered providers, tracking for each
 * provider and each level-and-position target the channels it currently holds. update compares
 * each provider's held set with the pressed channels that provider declares, sending releases
 * before presses. A revision stamp in UPDATES lets a newer update of the same target, started from
 * inside a provider callback, cut the older pass short. unregister and clearInputs send a release
 * for each channel still held, so a departing provider is not left with channels pressed.
 */
package com.ralnevan.stabilizedturret.content.remote;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Registry of providers that receive controller channel press and release events. */
public final class ControllerActionRegistry {
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    public interface Provider {
        Set<String> channels(ServerLevel level, BlockPos processor);

        void input(ServerLevel level, BlockPos processor, String channel, boolean pressed);
    }

    private record Target(ServerLevel level, BlockPos processor) {}

    /**
     * Keyed by provider identity rather than equals; mark removes empty entries, so a present
     * entry always means something is held.
     */
    private static final Map<Provider, Map<Target, Set<String>>> HELD = new IdentityHashMap<>();
    private static final Map<Target, Long> UPDATES = new HashMap<>();
    private static long revision;

    public static void register(Provider provider) { PROVIDERS.add(Objects.requireNonNull(provider)); }

    /**
     * The thread check runs before any state changes, so a failing call leaves the provider
     * registered with its channels still held.
     */
    public static void unregister(Provider provider) {
        Map<Target, Set<String>> held = HELD.getOrDefault(provider, Map.of());
        for (Target target : held.keySet()) if (!target.level().getServer().isSameThread())
            throw new IllegalStateException("Unregister an active controller provider on the server thread");
        // Removing first means that updates triggered by the release callbacks below no longer
        // reach this provider.
        PROVIDERS.remove(provider); HELD.remove(provider);
        for (Map.Entry<Target, Set<String>> entry : held.entrySet()) for (String key : entry.getValue())
            provider.input(entry.getKey().level(), entry.getKey().processor(), key, false);
    }

    public static Set<String> channels(ServerLevel level, BlockPos processor) {
        Set<String> channels = new HashSet<>();
        for (Provider provider : PROVIDERS) channels.addAll(provider.channels(level, processor));
        channels.addAll(KeyboardControllerInputs.channels(level, processor));
        // Drops any channel outside the fixed ControllerInput vocabulary, whichever source offered
        // it.
        channels.removeIf(channel -> ControllerInput.fromChannel(channel) == null);
        return Set.copyOf(channels);
    }

    static void update(ServerLevel level, BlockPos processor, Set<String> pressed) {
        // immutable() stops a mutable position from changing the map key later; the stamp
        // identifies this pass.
        Target target = new Target(level, processor.immutable()); long current = ++revision;
        UPDATES.put(target, current);
        for (Provider provider : List.copyOf(PROVIDERS)) {
            // If a provider callback ran update for the same target, the stamp was replaced, and
            // this pass stops so the newer pass alone settles the remaining providers.
            if (!Objects.equals(UPDATES.get(target), current)) break;
            if (!PROVIDERS.contains(provider)) continue;
            Set<String> previous = HELD.getOrDefault(provider, Map.of()).getOrDefault(target, Set.of());
            Set<String> next = new HashSet<>(provider.channels(level, processor));
            // Only declared channels that are pressed count: declared {a,b} and pressed {b,c} give
            // next {b}, so with previous {a} this releases a and presses b.
            next.retainAll(pressed);
            Set<String> released = new HashSet<>(previous); released.removeAll(next);
            Set<String> activated = new HashSet<>(next); activated.removeAll(previous);
            // mark returns false when the state already matches, so a release that a nested pass
            // already sent is not repeated.
            for (String key : released) if (Objects.equals(UPDATES.get(target), current) && mark(provider, target, key, false))
                provider.input(level, processor, key, false);
            for (String key : activated) if (Objects.equals(UPDATES.get(target), current) && PROVIDERS.contains(provider) && mark(provider, target, key, true))
                provider.input(level, processor, key, true);
        }
        // The two-argument remove clears the stamp only if no newer pass has replaced it.
        UPDATES.remove(target, current);
    }

    private static boolean mark(Provider provider, Target target, String key, boolean pressed) {
        Map<Target, Set<String>> targets = HELD.computeIfAbsent(provider, ignored -> new HashMap<>());
        Set<String> values = new HashSet<>(targets.getOrDefault(target, Set.of()));
        boolean changed = pressed ? values.add(key) : values.remove(key);
        if (values.isEmpty()) targets.remove(target); else targets.put(target, Set.copyOf(values));
        if (targets.isEmpty()) HELD.remove(provider);
        return changed;
    }

    /** Drops pending updates and releases every input held by any provider. */
    static void clearInputs() {
        UPDATES.clear();
        for (Provider provider : List.copyOf(HELD.keySet())) {
            Map<Target, Set<String>> targets = HELD.remove(provider);
            if (targets == null) continue;
            for (Map.Entry<Target, Set<String>> entry : targets.entrySet()) for (String key : entry.getValue())
                provider.input(entry.getKey().level(), entry.getKey().processor(), key, false);
        }
    }

    private ControllerActionRegistry() {}
}
