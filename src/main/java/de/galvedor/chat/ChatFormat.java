/*
 * Pure string helpers that fill {key} placeholders and turn & color codes into § codes, used by
 * ChatAddon for formats, LuckPerms texts and player messages. They use no server classes.
 */
package de.galvedor.chat;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rohe Formatlogik (Platzhalter, &-Codes) -- ohne LuckPerms und ohne Adventure, daher isoliert testbar. */
public final class ChatFormat {
    private ChatFormat() {}

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * The class is case-insensitive and $1 keeps the letter as typed, so "&A" becomes "§A".
     */
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /** Ersetzt {platzhalter} aus dem Wertebereich. */
    public static String fill(String format, Map<String, String> values) {
        // Replacement is literal and null values become "". Unknown placeholders such as {foo}
        // stay in the text.
        String out = format;
        for (Map.Entry<String, String> v : values.entrySet())
            out = out.replace("{" + v.getKey() + "}", v.getValue() == null ? "" : v.getValue());
        return out;
    }

    /** &-Hex (&#rrggbb) + Standardcodes -> §-Codes (Minecraft-Hex-Stil). */
    public static String color(String text) {
        return codes(rgb(text));
    }

    /** Nur &#rrggbb -> §x-Hex-Block. */
    public static String rgb(String text) {
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder hex = new StringBuilder("§x");
            // For example, "&#12abEF" becomes "§x§1§2§a§b§E§F". quoteReplacement keeps § and $
            // literal in appendReplacement.
            for (char c : m.group(1).toCharArray()) hex.append('§').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Nur &-Standardcodes -> §. */
    public static String codes(String text) {
        return CODE.matcher(text).replaceAll("§$1");
    }

    /**
     * Farben in einer Nachricht DES SPIELERS nur mit den passenden Rechten
     * (awd.chat.colorcodes / awd.chat.rgbcodes); rohe §-Codes werden immer entfernt.
     */
    public static String userMessage(String message, boolean colorcodes, boolean rgbcodes) {
        // With only colorcodes set, "&cHi &#ff0000x" becomes "§cHi &#ff0000x", because "&#"
        // matches no standard code.
        String out = message.replace("§", ""); // nie rohe §-Codes aus dem Klartext
        if (rgbcodes) out = rgb(out);
        if (colorcodes) out = codes(out);
        return out;
    }
}
