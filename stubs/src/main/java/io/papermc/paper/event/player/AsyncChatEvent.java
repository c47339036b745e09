// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent, fired off the main thread.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Set<Audience> viewers;
    private ChatRenderer renderer = ChatRenderer.defaultRenderer();
    /**
     * Final here with no setter; Paper's AsyncChatEvent lets a listener replace the message
     * through message(Component).
     */
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(true);
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
