// Stand-in for the Bukkit API (see README).
package org.bukkit.event;

/** Handlers run from the first of these to the last. */
public enum EventPriority {
	NORMAL, HIGH
}
