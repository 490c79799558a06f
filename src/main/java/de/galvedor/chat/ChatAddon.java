/*
 * Renders player chat through a configurable format whose placeholders are filled from LuckPerms
 * data via LuckPermsBridge and turned into § codes by ChatFormat. The result becomes Adventure
 * components through serializers loaded by reflection. onEnable must run initSerializers before
 * anything calls toComponent or toPlain, because those Method fields start out null. The
 * configured Discord URL drives three paths that all use linkWord: the /discord command, the
 * clickable word in /rules output, and its absence, which switches the rules interception off.
 * /awdchat adds clear and debug.
 */
package de.galvedor.chat;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Spielerchat mit LuckPerms-Platzhaltern, klickbares "Discord" in Regeln
 * und Nachrichten, /chat clear.
 */
public final class ChatAddon extends AwdAddon implements Listener {

    /**
     * Null when LuckPerms is absent or unusable; every use checks it and falls back to empty text
     * or to the plain chat-format.
     */
    private LuckPermsBridge lp;
    // Adventure-Serializer, per Reflection geladen
    private Object legacy;          // LegacySection-Instanz
    private Object plain;           // PlainText-Instanz
    private Method legacyDeserialize; // .deserialize(Object) -> Component
    private Method plainSerialize;    // .serialize(Component) -> String

    public @Override void onEnable() {
        AddonContext ctx = ctx();
        // Serializers are set up first so that rendering always finds the reflected methods. A
        // failure throws here and aborts enabling.
        initSerializers();
        lp = LuckPermsBridge.create(ctx.logger());
        // Migration runs before the listener is registered, so the first chat event already sees
        // any imported formats.
        migrateLpc();
        ctx.registerPermission("awd.chat.admin", false);
        ctx.registerPermission("awd.chat.colorcodes", false);
        ctx.registerPermission("awd.chat.rgbcodes", false);
        ctx.registerPermission("awd.chat.discord", true);
        ctx.registerCommand("discord", "awd.chat.discord", this::onDiscord);
        ctx.registerCommand("awdchat", "awd.chat.admin", this::onCommand, "chat");
        ctx.registerListener(this);
        if (lp == null) ctx.logger().warning("LuckPerms nicht gefunden: {prefix}, {suffix} und Gruppenformate bleiben leer.");
    }

    private void initSerializers() {
        try {
            Class<?> leg = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            // legacySection and plainText are static, hence the null receiver; the instances they
            // return are the receivers for every later invoke.
            legacy = leg.getMethod("legacySection").invoke(null);
            legacyDeserialize = leg.getMethod("deserialize", Object.class);
            Class<?> pt = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            plain = pt.getMethod("plainText").invoke(null);
            plainSerialize = pt.getMethod("serialize", Component.class);
        } catch (Throwable e) {
            // Rethrowing makes enabling fail instead of leaving null Method fields for the chat
            // path.
            throw new IllegalStateException("Adventure-Serializer nicht gefunden: " + e, e);
        }
    }

    private void migrateLpc() {
        FileConfiguration c = ctx().config();
        // The migrated flag makes this a one-time run. migrate-lpc defaults to true, so a config
        // with neither key tries the import once.
        if (c.getBoolean("migrated", false)) return;
        if (!c.getBoolean("migrate-lpc", true)) return;
        // drei Ebenen ueber dem Datenordner liegt LPC/config.yml
        File lpc = new File(ctx().dataFolder().getParentFile().getParentFile().getParentFile(), "LPC/config.yml");
        if (lpc.isFile()) {
            YamlConfiguration old = YamlConfiguration.loadConfiguration(lpc);
            if (old.isString("chat-format")) c.set("chat-format", old.getString("chat-format"));
            if (old.isString("clear-chat-message")) c.set("clear-chat-message", old.getString("clear-chat-message"));
            ConfigurationSection gf = old.getConfigurationSection("group-formats");
            if (gf != null && !gf.getKeys(false).isEmpty()) {
                // Clearing first makes the LPC group list replace any existing group-formats
                // rather than merge with it. An empty or missing LPC section leaves the current
                // entries untouched.
                c.set("group-formats", null);
                for (String g : gf.getKeys(false)) c.set("group-formats." + g, gf.getString(g));
            }
            ctx().logger().info("Einstellungen aus plugins/LPC/config.yml uebernommen.");
        }
        // The flag is set even when no LPC file exists, so the lookup is never repeated on later
        // enables.
        c.set("migrated", true);
        ctx().saveConfig();
    }

    private Component toComponent(String legacyText) {
        try {
            return (Component) legacyDeserialize.invoke(legacy, legacyText);
        } catch (Throwable t) {
            // The fallback removes each § together with the character after it, so "§aHi" becomes
            // "Hi".
            return Component.text(legacyText.replaceAll("§.", "")); // Fehlschlag: nur der Klartext
        }
    }

    private String toPlain(Component c) {
        try {
            return (String) plainSerialize.invoke(plain, c);
        } catch (Throwable t) {
            // On failure the text is empty, so onChat would insert an empty {message}.
            return "";
        }
    }

    // --- Format-Aufloesung (LuckPerms direkt) -------------------------------

    /** Format fuer die Primaergruppe des Spielers; kein Eintrag -> chat-format. */
    private String formatFor(UUID uuid) {
        // The lookup is keyed by the primary group name as LuckPerms returns it. For example,
        // group "admin" uses group-formats.admin if that key is a string; otherwise chat-format or
        // the built-in default applies.
        FileConfiguration c = ctx().config();
        String fallback = c.getString("chat-format", "{prefix}{name}&8 » &f{message}");
        if (lp == null) return fallback;
        String group = lp.primaryGroup(uuid);
        ConfigurationSection gf = c.getConfigurationSection("group-formats");
        // primaryGroup yields "" on any failure, and the isEmpty check keeps that from matching a
        // key.
        if (gf != null && !group.isEmpty() && gf.isString(group)) return gf.getString(group);
        return fallback;
    }

    /** Platzhalter-Werte; Prefix/Suffix/Farben werden direkt farbig. */
    private Map<String, String> values(Player p) {
        UUID uuid = p.getUniqueId();
        // LinkedHashMap keeps insertion order, which is the order fill replaces in. A prefix that
        // contains "{name}" is therefore still replaced by the later name entry in the same pass.
        Map<String, String> v = new LinkedHashMap<>();
        // LuckPerms texts are colored here, so their & codes are already § codes before the whole
        // format is colored again.
        v.put("prefix", color(lp == null ? "" : lp.prefix(uuid)));
        v.put("suffix", color(lp == null ? "" : lp.suffix(uuid)));
        v.put("prefixes", color(lp == null ? "" : lp.prefixes(uuid)));
        v.put("suffixes", color(lp == null ? "" : lp.suffixes(uuid)));
        v.put("username-color", color(lp == null ? "" : lp.metaValue(uuid, "username-color")));
        v.put("message-color", color(lp == null ? "" : lp.metaValue(uuid, "message-color")));
        v.put("name", p.getName());
        // plainName yields plain text, so the display name loses its own formatting.
        v.put("displayname", plainName(p.displayName()));
        v.put("world", p.getWorld().getName());
        return v;
    }

    private static String color(String legacy) {
        return ChatFormat.color(legacy);
    }

    private String plainName(Component c) {
        // Plain serialization drops all formatting, and removing § also strips any § left in the
        // text itself.
        return toPlain(c).replace("§", ""); // nur innerer Name, ohne seine Farben
    }

    // --- Chat ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player p = event.getPlayer();
        // Farben in der Spieler-Nachricht nur mit den Rechten awd.chat.colorcodes / awd.chat.rgbcodes
        boolean colorcodes = p.hasPermission("awd.chat.colorcodes");
        boolean rgbcodes = p.hasPermission("awd.chat.rgbcodes");
        // viewerUnaware renders once for all viewers. The lambda ignores the supplied display name
        // and rebuilds the line from p.
        event.renderer(ChatRenderer.viewerUnaware((s, displayName, message) -> {
            // The format is filled and colored before {message} is inserted. This keeps the color
            // step from converting & codes in the player's text; only what userMessage allows
            // survives.
            String fmt = ChatFormat.color(ChatFormat.fill(formatFor(p.getUniqueId()), values(p)));
            String msg = ChatFormat.userMessage(toPlain(message), colorcodes, rgbcodes);
            // replace, nicht replaceFirst ($-Zeichen in der Nachricht sind sonst Regex)
            return toComponent(fmt.replace("{message}", msg));
        }));
    }

    // --- Discord: klickbares Wort -------------------------------------------

    private String discordUrl() {
        // A missing, blank or non-http(s) value yields "", which every caller treats as having no
        // link.
        String url = ctx().config().getString("discord.url", "").trim();
        // nur https/http -- kein javascript:/file:-Scheme durchreichen
        return url.startsWith("https://") || url.startsWith("http://") ? url : "";
    }

    /** Eine Wort-Komponente: klickbar, wenn eine URL hinterlegt ist. */
    private Component linkWord(String coloredWord) {
        // Without a URL the word is only converted. With one, it gets a click that opens the URL
        // and a hover whose default applies when discord.hover is unset.
        Component word = toComponent(coloredWord);
        String url = discordUrl();
        if (url.isEmpty()) return word;
        String hover = ctx().config().getString("discord.hover", "&7Klicken, um dem Discord beizutreten");
        return word.clickEvent(ClickEvent.openUrl(url))
                   .hoverEvent(HoverEvent.showText(toComponent(ChatFormat.color(hover))));
    }

    /** Farb-/Formatcodes, die am Ende des Texts gelten (zum Durchreichen an den Folgetext). */
    static String activeCodes(String before) {
        // Ein voller Hex-Block (§x + 6 mal §Ziffer) zaehlt als EIN Farbcode.
        String codes = "";
        // The scan keeps only the state in force at the end. "§c§lHi §eX" yields "§e", because a
        // color resets the formats, while "§c§lHi" yields "§c§l". Letters are lowercased first, so
        // "§C" counts as "§c".
        for (int i = 0; i + 1 < before.length(); i++) {
            if (before.charAt(i) != '§') continue;
            char c = Character.toLowerCase(before.charAt(i + 1));
            // A hex block §x plus six §-digit pairs spans 14 characters. A trailing §x that is too
            // short matches no branch and is ignored.
            if (c == 'x' && i + 14 <= before.length()) {
                codes = before.substring(i, i + 14); // kompletter Hex-Block, neue Farbe ersetzt
                // This jumps to the block's last character, and the loop's i++ then moves past it.
                i += 13;
            } else if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == 'r') {
                codes = "§" + c; // Farbe (oder Reset): loescht Formatcodes davor aus
                // Skipping the code letter keeps it from being read as the start of another code.
                i++;
            } else if (c >= 'k' && c <= 'o') {
                codes += "§" + c; // Formatcode: kommt zur aktuellen Farbe hinzu
                i++;
            }
        }
        return codes;
    }

    /**
     * Das erste Vorkommen des Link-Texts (ohne Beachtung der Gross-/Kleinschreibung)
     * wird klickbar. Die davor aktiven Farbcodes werden vor den Link und vor den
     * Rest der Zeile gesetzt.
     */
    Component linkified(String text) {
        String word = ctx().config().getString("discord.link-text", "Discord");
        String colored = ChatFormat.color(text);
        // Pattern.quote makes the configured text literal, so characters such as . or + in
        // discord.link-text are not treated as regex.
        Matcher m = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(colored);
        // find runs only after the empty-word check, and only the first match is used.
        if (word.isEmpty() || discordUrl().isEmpty() || !m.find())
            return toComponent(colored); // ohne URL oder Fundstelle nur der farbige Text, ohne Klick
        String before = colored.substring(0, m.start());
        // Each part is deserialized on its own, so the link part would lose the color in force
        // before it. For "§cJoin our Discord", codes is "§c" and the link text becomes
        // "§cDiscord".
        String codes = activeCodes(before);
        String found = colored.substring(m.start(), m.end());
        String after = colored.substring(m.end());
        // The rest of the line gets the codes in force after before plus found, which includes any
        // codes inside the matched text.
        return Component.empty()
                .append(toComponent(before))
                .append(linkWord(codes + found)) // der Klick-Block bringt seine Farbe selbst mit
                .append(toComponent(activeCodes(before + found) + after));
    }

    private boolean onDiscord(CommandSender s, Command c, String label, String[] args) {
        String url = discordUrl();
        // This reply is a plain string and has no color conversion.
        if (url.isEmpty()) {
            s.sendMessage("Es ist noch kein Discord-Link eingestellt.");
            return true;
        }
        // The URL itself is the clickable word, colored &b, and clicking opens that same URL.
        s.sendMessage(Component.empty()
                .append(toComponent(ChatFormat.color("&7Discord &8» ")))
                .append(linkWord(ChatFormat.color("&b" + url))));
        return true;
    }

    // --- Regeln: /rules direkt einlesen und klickbar machen ------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onRules(PlayerCommandPreprocessEvent event) {
        FileConfiguration c = ctx().config();
        // When rules are disabled or there is no valid URL, the handler returns and the command
        // runs as usual.
        if (!c.getBoolean("rules.enabled", true) || discordUrl().isEmpty()) return;
        // Only the first word is compared, lowercased with Locale.ROOT, so "/RULES 2" matches
        // "/rules" and the arguments are ignored.
        String cmd = event.getMessage().trim().toLowerCase(Locale.ROOT).split("\\s+")[0];
        if (!cmd.equals("/rules") && !cmd.equals("/regeln")) return;
        File rules = new File(c.getString("rules.file", "plugins/Essentials/rules.txt"));
        // Example: the default plugins/Essentials/rules.txt becomes Essentials/rules.txt under the
        // data folder's third ancestor.
        if (!rules.isAbsolute()) // relativ: ohne fuehrendes plugins/ ab dem plugins-Ordner
            rules = new File(ctx().dataFolder().getParentFile().getParentFile().getParentFile(),
                    rules.getPath().replaceFirst("^plugins[/\\\\]", ""));
        if (!rules.isFile()) return; // sonst den Befehl normal weiterlaufen lassen
        try {
            // The file is read before cancelling, so an unreadable file logs a warning and lets
            // the original command run.
            List<String> lines = Files.readAllLines(rules.toPath(), StandardCharsets.UTF_8);
            event.setCancelled(true); // statt des eigentlichen Befehls nun die eigene Ausgabe
            // Each line is linkified separately, so the first match in every line becomes
            // clickable.
            for (String line : lines) event.getPlayer().sendMessage(linkified(line));
        } catch (IOException e) {
            ctx().logger().warning("Regeldatei nicht lesbar: " + e.getMessage());
        }
    }

    // --- /awdchat clear | debug ---------------------------------------------

    private boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // With no arguments sub is empty, which falls through to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "clear" -> {
                // Every online player gets this many blank lines; the default is 100, and zero or
                // a negative value sends none.
                int lines = ctx().config().getInt("clear-chat-lines", 100);
                Component blank = Component.text(" ");
                Component msg = toComponent(ChatFormat.color(
                        ctx().config().getString("clear-chat-message", "")));
                for (Player p : Bukkit.getOnlinePlayers()) {
                    for (int i = 0; i < lines; i++) p.sendMessage(blank);
                    if (!msg.equals(Component.empty())) p.sendMessage(msg);
                }
            }
            case "debug" -> {
                // getPlayerExact accepts only an exact online name.
                if (args.length < 2) { s.sendMessage("/" + label + " debug <Spieler>"); return true; }
                Player p = Bukkit.getPlayerExact(args[1]);
                if (p == null) { s.sendMessage("Spieler nicht online."); return true; }
                s.sendMessage("Gruppe: " + (lp == null ? "-" : lp.primaryGroup(p.getUniqueId())));
                s.sendMessage("Prefix: " + (lp == null ? "-" : lp.prefix(p.getUniqueId())));
                s.sendMessage("Suffix: " + (lp == null ? "-" : lp.suffix(p.getUniqueId())));
                // This shows the raw format, before placeholders are filled or colors converted.
                s.sendMessage("Format: " + formatFor(p.getUniqueId()));
            }
            default -> s.sendMessage("/" + label + " clear | debug <Spieler>   (Config neu laden: /awd reload awd-chat)");
        }
        // Always true, so Bukkit never adds its own usage message.
        return true;
    }
}
