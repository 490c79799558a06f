/* Stand-in for Bukkit's EventPriority, not the real API: handlers run in this order. */
package org.bukkit.event;

public enum EventPriority {
    LOW, NORMAL, HIGH
}
