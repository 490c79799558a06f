package de.galvedor.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Each job from the stand-in server's console, through the real ChatAddon. */
class ChatAddonTest {
    private static final String CONFIG = "plugins/AWD/addons/awd-chat/config.yml";
    /**
     * The opening click and hover tags that a clickable Discord link serializes to; each expected
     * string appends the link text, and the closing tags where the output has them.
     */
    private static final String LINK = "<click:open_url:'https://discord.gg/x'><hover:show_text:'<gray>Klicken, um dem Discord beizutreten'>";

    /**
     * JUnit gives every test a fresh empty folder, so a config or LuckPerms file written by one
     * test never reaches another.
     */
    @TempDir
    Path dir;

    private void write(String path, String text) throws IOException {
        Path p = dir.resolve(path);
        // The temporary folder starts empty, so parents such as plugins/LPC must be created before
        // writing.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    /** Starts the server in dir, feeds it the lines and answers what it printed. */
    private String console(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush with UTF-8 keeps characters such as § and » intact in the captured text.
        Server server = new Server(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        // The joined lines contain no "stop", so run returns at the end of input; with no lines at
        // all, only start runs, which enables the addon.
        server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void chatUsesFormatAndColoursPlayerTextOnlyWithPermission() throws Exception {
        // The format mixes a hex code and &7, so the test covers both kinds of colour in the
        // server-side format.
        write(CONFIG, "chat-format: '&#ff0000{name}@{world}&7: {message}'\n");
        // Only Bob holds awd.chat.colorcodes; Alice's text must come out without colour.
        String out = console("join Alice", "join Bob awd.chat.colorcodes",
                "Alice: &aHi §b$1", "Bob: &aHi &#00ff00x");
        assertTrue(out.contains("[Bob] <#ff0000>Alice@world</#ff0000><gray>: &aHi b$1\n"), out);
        // With only the colour-code permission, &a turns green while the hex code stays as typed.
        assertTrue(out.contains("[console] <#ff0000>Bob@world</#ff0000><gray>: </gray><green>Hi &#00ff00x\n"), out);
    }

    @Test
    void discordSendsClickableUrlOrSaysItIsMissing() throws Exception {
        assertEquals("[Alice] Es ist noch kein Discord-Link eingestellt.\n", console("join Alice", "Alice: /discord"));
        // The URL only takes effect on the next console() call, because each call starts a new
        // server that reads the config again.
        write(CONFIG, "discord:\n  url: https://discord.gg/x\n");
        assertEquals("[Alice] <gray>Discord </gray><dark_gray>» </dark_gray><aqua>" + LINK + "https://discord.gg/x\n",
                console("join Alice", "Alice: /discord"));
    }

    @Test
    void rulesAreSentWithClickableWordOnlyWhenUrlIsSet() throws Exception {
        write("plugins/Essentials/rules.txt", "&cJoin our discord, Discord!\nKeine Werbung\n");
        // Without a Discord URL, /rules reaches no registered command, even though the rules file
        // exists.
        assertEquals("[Alice] Unknown command: /rules\n", console("join Alice", "Alice: /rules"));
        write(CONFIG, "discord:\n  url: https://discord.gg/x\n");
        assertEquals("[Alice] <red>Join our </red><red>" + LINK + "discord</hover></click></red><red>, Discord!\n"
                + "[Alice] Keine Werbung\n", console("join Alice", "Alice: /REGELN 2"));
    }

    @Test
    void clearSendsBlankLinesAndMessageToEveryPlayer() throws Exception {
        // Two blank lines are configured, so each player must get exactly two lines before the
        // message.
        write(CONFIG, "clear-chat-lines: 2\nclear-chat-message: '&aLeer'\n");
        String out = console("join Alice", "join Bob", "Bob: /chat clear", "console: /chat clear");
        // Bob is refused; the console's clear reaches players in join order, and each blank line
        // arrives as a single space.
        assertEquals("[Bob] No permission: /chat\n[Alice]  \n[Alice]  \n[Alice] <green>Leer\n"
                + "[Bob]  \n[Bob]  \n[Bob] <green>Leer\n", out);
    }

    @Test
    void debugShowsRawValuesOrUsage() throws Exception {
        // Four cases: an online player without LuckPerms, a missing name, an offline name, and an
        // unknown subcommand, which prints the help line.
        String out = console("join Alice", "console: awdchat debug Alice", "console: awdchat debug",
                "console: awdchat debug Bob", "console: chat foo");
        assertEquals("[console] Gruppe: -\n[console] Prefix: -\n[console] Suffix: -\n"
                + "[console] Format: {prefix}{name}&8 » &f{message}\n"
                + "[console] /awdchat debug <Spieler>\n[console] Spieler nicht online.\n"
                + "[console] /chat clear | debug <Spieler>   (Config neu laden: /awd reload awd-chat)\n", out);
    }

    @Test
    void lpcSettingsAreImportedOnce() throws Exception {
        // A key that the import must drop, to show that group-formats is replaced rather than
        // merged.
        write(CONFIG, "group-formats:\n  old: x\n");
        write("plugins/LPC/config.yml", "chat-format: '{name}: {message}'\nclear-chat-message: weg\n"
                + "group-formats:\n  admin: '&c{name}: {message}'\n");
        console();
        String config = Files.readString(dir.resolve(CONFIG));
        assertEquals("chat-format: '{name}: {message}'\nclear-chat-message: weg\n"
                + "group-formats:\n  admin: '&c{name}: {message}'\nmigrated: true\n", config);
        write("plugins/LPC/config.yml", "chat-format: neu\n");
        // The changed LPC file must not be read again, because the migrated flag is now set.
        console();
        assertEquals(config, Files.readString(dir.resolve(CONFIG)));
    }

    @Test
    void activeCodesKeepsTheStateInForceAtTheEnd() {
        // A colour code resets the formats before it, so §c§l followed by §e leaves only §e.
        assertEquals("§e", ChatAddon.activeCodes("§c§lHi §eX"));
        assertEquals("§c§l", ChatAddon.activeCodes("§c§lHi"));
        // §x plus six digits counts as one colour, and the §o after it stacks on top.
        assertEquals("§x§1§2§3§4§5§6§o", ChatAddon.activeCodes("§a§x§1§2§3§4§5§6§oX"));
        // A lone §x at the end is not a complete hex colour, so §a stays in force.
        assertEquals("§a", ChatAddon.activeCodes("§aX§x"));
    }

    @Test
    void luckPermsGroupFormatFillsPrefixesAndMeta() throws Exception {
        writeLuckPerms();
        // Alice is listed as admin in the LuckPerms file; Bob has no entry there and falls back to
        // the default format.
        String out = console("join Alice", "join Bob", "Alice: hi", "Bob: yo");
        // {prefixes} puts priority 100 before 10, and the trailing {prefix} adds only the highest
        // one.
        assertTrue(out.contains("[Bob] <red>[Admin] </red><gray>[Team] </gray><red>Alice</red><gold>*</gold>"
                + "<dark_gray>: </dark_gray><yellow>hi </yellow><red>[Admin] \n"), out);
        assertTrue(out.contains("[Alice] Bob<dark_gray> » </dark_gray><white>yo\n"), out);
    }

    @Test
    void luckPermsDebugShowsGroupAndRawPrefix() throws Exception {
        writeLuckPerms();
        // Debug prints prefix, suffix and format raw, with & codes not converted.
        assertEquals("[console] Gruppe: admin\n[console] Prefix: &c[Admin] \n[console] Suffix: &6*\n"
                + "[console] Format: {prefixes}{username-color}{name}{suffixes}&8: {message-color}{message} {prefix}\n",
                console("join Alice", "console: awdchat debug Alice"));
    }

    private void writeLuckPerms() throws IOException {
        write("plugins/LuckPerms/standin.yml", "users: {Alice: admin}\ngroups:\n  admin:\n"
                + "    prefixes: {10: '&7[Team] ', 100: '&c[Admin] '}\n    suffixes: {5: '&6*'}\n"
                + "    meta: {username-color: '&c', message-color: '&e'}\n");
        write(CONFIG, "group-formats:\n  admin: '{prefixes}{username-color}{name}{suffixes}&8: {message-color}{message} {prefix}'\n");
    }
}
