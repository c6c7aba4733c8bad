// Stand-in for the Bukkit server API (no registry serves it): only what AntiLag calls, with plain working bodies.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * Tasks are counted in ticks of the main thread: sync ones run there, in tick(); async ones are handed,
 * when due, to other threads.
 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        /**
         * Nothing here checks that the owner is enabled, whereas Bukkit throws
         * IllegalPluginAccessException when a disabled plug-in schedules a task.
         */
        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            synchronized (tasks) {
                nextRun = currentTick + Math.max(1, delay);
                tasks.add(this);
            }
        }

        public Plugin getOwner() { return owner; }

        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
            if (body instanceof Future<?> future) future.cancel(false);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                owner.getLogger().warning("Task #" + id + " for " + owner.getName() + " generated an exception: " + t);
                t.printStackTrace();
            }
        }
    }

    /** One tick of the main thread: the due sync tasks run here, the due async ones start elsewhere. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextRun <= currentTick) {
                    due.add(t);
                    t.nextRun = t.period > 0 ? currentTick + t.period : Long.MAX_VALUE;
                    if (t.period <= 0) t.cancelled = true;
                }
            }
        }
        for (Task t : due) {
            if (t.sync) t.run();
            else async.execute(t::run);
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return new Task(plugin, task, true, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return new Task(plugin, task, true, delay, -1); }

    /**
     * Any period below 1 becomes 1 here, so a negative period repeats every tick, whereas Bukkit
     * runs a task with a negative period only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return new Task(plugin, task, false, 0, -1); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(plugin, task, false, delay, Math.max(1, period));
    }

    /** Queued onto the main thread; the future is done once it has run there. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
        }
    }

    public List<BukkitTask> getPendingTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks.stream().filter(t -> !t.cancelled).toList());
        }
    }
}
