// Stand-in for the Bukkit server's main thread and BukkitScheduler: 20 ticks a second, tasks on the main thread; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private volatile long currentTick;
    private volatile boolean alive = true;
    private final Thread mainThread;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
        this.mainThread.start();
    }

    boolean isMainThread() { return Thread.currentThread() == mainThread; }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (alive) {
            try {
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
                if (job != null) job.run();
                long now = System.nanoTime();
                if (now >= next) {
                    tick();
                    next = Math.max(next + TICK_NANOS, now - 20 * TICK_NANOS);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Exception on the main thread", ex);
            }
        }
    }

    /** Runs the job on the main thread between ticks (at once if called from it) and waits for it. */
    void runOnMain(Runnable job) {
        if (isMainThread()) {
            job.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(job, null);
        jobs.add(future);
        try {
            future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            if (ex.getCause() instanceof Error e) throw e;
            throw new IllegalStateException(ex.getCause());
        }
    }

    /** One server tick: the players' time statistics move on, then the tasks due run. */
    void tick() {
        currentTick++;
        server.tickPlayers(currentTick);
        List<Task> due = new ArrayList<>();
        for (Task task : tasks.values()) if (task.nextRun <= currentTick) due.add(task);
        due.sort(Comparator.comparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.nextRun = currentTick + task.period;
            else tasks.remove(task.id);
            task.run();
        }
    }

    void shutdown() {
        for (Task task : tasks.values()) task.cancelled = true;
        tasks.clear();
        alive = false;
        if (!isMainThread()) {
            mainThread.interrupt();
            try {
                mainThread.join(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.id = ids.getAndIncrement();
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(0L, delay);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName() + " generated an exception while executing task " + id, ex);
            }
        }

        @Override public int getTaskId() { return id; }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    /**
     * A negative period makes the task repeat every tick here, while the server runs a task with a
     * negative period only once.
     */
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1L, period)).getTaskId(); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> callable) {
        FutureTask<T> future = new FutureTask<>(callable);
        schedule(plugin, future, 0L, 0L);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.owner == plugin) cancelTask(task.id);
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, 0L); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0L); }
}
