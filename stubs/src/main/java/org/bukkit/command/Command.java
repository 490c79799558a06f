/* Stand-in for Bukkit's Command, not the real API: the type that a CommandExecutor receives. */
package org.bukkit.command;

public class Command {
}
