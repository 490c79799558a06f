/* Stand-in for Bukkit's CommandSender, not the real API: Adventure's Audience gives sendMessage(Component). */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
