/* Stand-in for Paper's ChatRenderer, not the real API: turns a chat message into the line a viewer gets. */
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** Eine Zeile fuer alle Empfaenger. */
    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, displayName, message, viewer) -> renderer.render(source, displayName, message);
    }

    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
