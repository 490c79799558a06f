/*
 * Stand-in for the Paper server and the AWD core plugin, not the real programs. It enables
 * de.galvedor.chat.ChatAddon as the core would, in plugins/AWD/addons/awd-chat under the server
 * folder (default run/), then reads console lines from standard input until "stop":
 *   join NAME [PERMISSION ...]   a player joins
 *   NAME: TEXT                   the player chats, or runs a command when TEXT starts with /
 *   console: COMMAND             the console runs COMMAND and holds every permission
 * Every message a player or the console receives is printed as "[RECEIVER] TEXT", Components as
 * MiniMessage. With plugins/LuckPerms/standin.yml present, LuckPermsStandin is registered.
 */
package standin;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.ServicesManager;

public final class Server implements org.bukkit.Server, AddonContext {
    private final File folder;
    private final File dataFolder;
    private final PrintStream out;
    private final ServicesManager services = new ServicesManager();
    private final Map<String, Online> players = new LinkedHashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>(); // Recht -> Standardwert
    private final Map<String, Registered> commands = new HashMap<>(); // Name oder Alias
    private final List<Handler> handlers = new ArrayList<>(); // nach Prioritaet
    private final Receiver console = new Receiver("console", null);
    private YamlConfiguration config;

    private record Registered(String permission, CommandExecutor executor) {}

    private record Handler(EventHandler how, Listener listener, Method method) {}

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        dataFolder = new File(folder, "plugins/AWD/addons/awd-chat");
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Offline-Modus-UUID aus dem Namen. */
    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void start() throws ReflectiveOperationException {
        dataFolder.mkdirs();
        Bukkit.setServer(this);
        File lp = new File(folder, "plugins/LuckPerms/standin.yml");
        if (lp.isFile()) services.register(LuckPerms.class, LuckPermsStandin.create(lp));
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        AwdAddon addon = (AwdAddon) Class.forName("de.galvedor.chat.ChatAddon").getDeclaredConstructor().newInstance();
        addon.setContext(this);
        addon.onEnable();
    }

    public void run(BufferedReader in) throws IOException {
        // Lines are handled strictly one after another on this thread, unlike Paper, where chat
        // events are fired asynchronously.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            int colon = line.indexOf(": ");
            String name = colon > 0 ? line.substring(0, colon) : "";
            if (words[0].equals("join") && words.length > 1)
                players.put(words[1], new Online(words[1], List.of(Arrays.copyOfRange(words, 2, words.length))));
            else if (name.equals("console")) dispatch(console, line.substring(colon + 2).trim().replaceFirst("^/", ""));
            else if (players.containsKey(name)) say(players.get(name), line.substring(colon + 2));
            else if (!line.isBlank()) out.println("? " + line);
        }
    }

    private void say(Online player, String text) {
        if (text.startsWith("/")) {
            // The original text is dispatched whatever handlers did, unlike Bukkit, which runs the
            // event's possibly changed message.
            if (!fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) dispatch(player, text.substring(1));
            return;
        }
        AsyncChatEvent chat = fire(new AsyncChatEvent(player, Component.text(text)));
        if (chat.isCancelled()) return;
        List<Receiver> viewers = new ArrayList<>(players.values());
        viewers.add(console);
        for (Receiver v : viewers) v.sendMessage(chat.renderer().render(player, player.displayName(), chat.message(), v));
    }

    private void dispatch(Receiver sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        Registered c = commands.get(label);
        if (c == null) sender.sendMessage("Unknown command: /" + label);
        else if (!sender.hasPermission(c.permission())) sender.sendMessage("No permission: /" + label);
        else c.executor().onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** Handler in Prioritaetsreihenfolge; ignoreCancelled-Handler nicht fuer abgebrochene Events. */
    private <E extends Event> E fire(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || h.how().ignoreCancelled() && event.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception escapes and ends the run, unlike Bukkit, which logs it and
                // goes on with the next handler.
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    // --- AddonContext: der Teil des Kern-Plugins ----------------------------

    public @Override Logger logger() { return Logger.getLogger("awd-chat"); }

    public @Override void registerPermission(String name, boolean byDefault) { permissions.put(name, byDefault); }

    public @Override void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        commands.put(name, new Registered(permission, executor));
        for (String alias : aliases) commands.put(alias, new Registered(permission, executor));
    }

    public @Override void registerListener(Listener listener) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(m.getAnnotation(EventHandler.class), listener, m));
        handlers.sort(Comparator.comparing((Handler h) -> h.how().priority()));
    }

    public @Override FileConfiguration config() { return config; }

    public @Override void saveConfig() {
        try {
            config.save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public @Override File dataFolder() { return dataFolder; }

    // --- Server: was Bukkit weiterreicht ------------------------------------

    public @Override ServicesManager getServicesManager() { return services; }

    public @Override Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    /**
     * Lookup is case-sensitive here, unlike Bukkit, whose getPlayerExact ignores case.
     */
    public @Override Player getPlayerExact(String name) { return players.get(name); }

    /** Konsole (granted null: alle Rechte) oder Spieler. */
    private class Receiver implements CommandSender {
        private final String name;
        private final List<String> granted;

        Receiver(String name, List<String> granted) {
            this.name = name;
            this.granted = granted;
        }

        public @Override String getName() { return name; }

        public @Override boolean hasPermission(String permission) {
            return granted == null || granted.contains(permission) || permissions.getOrDefault(permission, false);
        }

        public @Override void sendMessage(String message) { out.println("[" + name + "] " + message); }

        public @Override void sendMessage(Component message) { sendMessage(MiniMessage.miniMessage().serialize(message)); }
    }

    private final class Online extends Receiver implements Player {
        private final UUID uuid;

        Online(String name, List<String> granted) {
            super(name, granted);
            uuid = uuid(name);
        }

        public @Override UUID getUniqueId() { return uuid; }

        public @Override Component displayName() { return Component.text(getName()); }

        /**
         * Every player is in a world named "world"; there is no other world.
         */
        public @Override World getWorld() { return () -> "world"; }
    }
}
