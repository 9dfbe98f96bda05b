// Stands in for the Paper server API: runs plugin tasks on later server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long dueTick, Runnable runnable) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        // The plugin is ignored and no task is returned; Paper returns a BukkitTask and rejects
        // disabled plugins.
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** Advances one tick and runs the tasks due by then, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.dueTick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.runnable().run());
    }
}
