/*
 * Unit tests for ChatFormat's static helpers: placeholder filling, & to § conversion, and the
 * handling of player text.
 */
package de.galvedor.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChatFormatTest {

    @Test
    void fillReplacesLiterallyAndKeepsUnknownPlaceholders() {
        Map<String, String> v = new LinkedHashMap<>();
        // $ and backslash would be special in a regex replacement, and the expectation shows them
        // kept literally.
        v.put("name", "A$1\\b");
        // A null value fills its placeholder with nothing, while an unknown {foo} stays as
        // written.
        v.put("prefix", null);
        assertEquals("A$1\\b: {foo}", ChatFormat.fill("{prefix}{name}: {foo}", v));
    }

    @Test
    void colorTurnsHexAndCodesOfEitherCaseIntoSectionCodes() {
        assertEquals("§x§1§2§a§b§E§F§cX§Ly&z", ChatFormat.color("&#12abEF&cX&Ly&z"));
    }

    @Test
    void userMessageStripsRawCodesAndColoursOnlyWithPermission() {
        String msg = "§a&cHi &#ff0000x";
        // Raw § is dropped in every case; the first flag converts & codes, the second hex codes.
        assertEquals("a&cHi &#ff0000x", ChatFormat.userMessage(msg, false, false));
        assertEquals("a§cHi &#ff0000x", ChatFormat.userMessage(msg, true, false));
        assertEquals("a&cHi §x§f§f§0§0§0§0x", ChatFormat.userMessage(msg, false, true));
    }
}
