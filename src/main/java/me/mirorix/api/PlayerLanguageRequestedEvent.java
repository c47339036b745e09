/*
 * Synchronous event naming only the player whose language is requested.
 */
package me.mirorix.api;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player's language is requested.
 */
public class PlayerLanguageRequestedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;

    public PlayerLanguageRequestedEvent(UUID playerUuid) {
        // Passing false marks the event synchronous, so Bukkit requires it to be fired from the
        // main server thread.
        super(false);
        this.playerUuid = playerUuid;
    }

    public UUID getPlayerUuid() { return playerUuid; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
