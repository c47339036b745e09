// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "<name> message". */
    static ChatRenderer defaultRenderer() {
        return (source, displayName, message, viewer) ->
                Component.text("<").append(displayName).append(Component.text("> ")).append(message);
    }
}
