/* Stand-in for Bukkit's Server, not the real API: the members that Bukkit's static calls hand on to. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);
}
