/* Stand-in for the AWD core plugin's AddonContext, not the real API: what the core does for an addon. */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

public interface AddonContext {
    Logger logger();

    /** true: jeder Spieler hat das Recht. */
    void registerPermission(String name, boolean byDefault);

    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);

    void registerListener(Listener listener);

    /** config.yml im Datenordner. */
    FileConfiguration config();

    void saveConfig();

    File dataFolder();
}
