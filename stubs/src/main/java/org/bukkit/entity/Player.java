/* Stand-in for Bukkit's Player, not the real API: the members that the addon calls. */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Component displayName();

    World getWorld();
}
