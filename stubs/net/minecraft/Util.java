// Stand-in for Minecraft's Util (not served by any registry): only the members this mod calls.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import net.minecraft.util.RandomSource;

public final class Util {
    private Util() {
    }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static ExecutorService backgroundExecutor() {
        return ForkJoinPool.commonPool();
    }

    /** Shuffles the list in place with the given random source. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T swap = list.get(i);
            list.set(i, list.get(j));
            list.set(j, swap);
        }
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    /** The desktop platform; opening files in the system's browser is not done by this stand-in. */
    public enum OS {
        UNKNOWN;

        public void openPath(Path path) {
        }
    }
}
