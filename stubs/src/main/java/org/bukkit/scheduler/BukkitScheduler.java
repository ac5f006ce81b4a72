// Stand-in for the Bukkit API (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks, 20 a second. */
public class BukkitScheduler {

	private record Task(long due, Runnable task) {
	}

	private final List<Task> tasks = new ArrayList<>();
	private long now;

	public void scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(now + delay, task));
	}

	/** Advances the clock by the given ticks, running each task whose time has come. */
	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			now++;
			List<Task> due = tasks.stream().filter(task -> task.due <= now).toList();
			tasks.removeAll(due);
			due.forEach(task -> task.task.run());
		}
	}
}
