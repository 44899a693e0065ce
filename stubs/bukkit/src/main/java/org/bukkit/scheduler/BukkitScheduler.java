// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Holds delayed tasks until the server's main thread runs them; a tick is 50 ms. */
public class BukkitScheduler {
    private static class Task {
        final long due;
        final Runnable work;

        Task(long due, Runnable work) {
            this.due = due;
            this.work = work;
        }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private int lastId;

    public synchronized int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(System.currentTimeMillis() + delay * 50, task));
        return ++lastId;
    }

    /** Runs the tasks that are due; gives the milliseconds until the next one, or -1 for none. */
    public long runDueTasks() {
        List<Task> due = new ArrayList<Task>();
        long next = -1;
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.due <= now) {
                    due.add(task);
                    it.remove();
                } else if (next < 0 || task.due - now < next)
                    next = task.due - now;
            }
        }
        for (Task task : due)
            task.work.run();
        return due.isEmpty() ? next : 0;
    }
}
