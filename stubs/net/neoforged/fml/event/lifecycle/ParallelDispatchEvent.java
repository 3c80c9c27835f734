// Stand-in for FML's net.neoforged.fml.event.lifecycle.ParallelDispatchEvent (not served by any registry): collects the work listeners queue for the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.ModContainer;

public abstract class ParallelDispatchEvent extends ModLifecycleEvent {
    private record Work(Runnable task, CompletableFuture<Void> done) {
    }

    private final List<Work> queued = new ArrayList<>();

    protected ParallelDispatchEvent(ModContainer container) {
        super(container);
    }

    /** Queues the work; the stand-in launcher runs it in order on the main thread after the event. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queued.add(new Work(work, done));
        return done;
    }

    /** Runs and clears the queued work, each item even if an earlier one failed; returns the failures in order. */
    public List<Throwable> runEnqueuedWork() {
        List<Work> work = new ArrayList<>(queued);
        queued.clear();
        List<Throwable> failures = new ArrayList<>();
        for (Work item : work) {
            try {
                item.task().run();
                item.done().complete(null);
            } catch (RuntimeException | Error e) {
                item.done().completeExceptionally(e);
                failures.add(e);
            }
        }
        return failures;
    }
}
