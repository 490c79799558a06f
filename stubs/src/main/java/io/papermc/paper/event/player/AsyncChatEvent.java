/* Stand-in for Paper's AsyncChatEvent, not the real API: a chat message and the renderer that shapes it. */
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {
    private final Player player;
    /**
     * There is no setter here, unlike Paper, where message(Component) replaces the message.
     */
    private final Component message;
    private ChatRenderer renderer = ChatRenderer.viewerUnaware((source, name, message) ->
            Component.text("<").append(name).append(Component.text("> ")).append(message));

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public Component message() { return message; }

    public ChatRenderer renderer() { return renderer; }

    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
