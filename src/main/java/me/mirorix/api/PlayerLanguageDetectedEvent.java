/*
 * Asynchronous event carrying, in final fields, a player's UUID, the detected language and a
 * confidence score.
 */
package me.mirorix.api;

import java.util.UUID;

import me.mirorix.locale.Language;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player's language is detected.
 */
public class PlayerLanguageDetectedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    private final Language detected;
    /**
     * The confidence is stored as given; no range is enforced here.
     */
    private final double confidence;

    public PlayerLanguageDetectedEvent(UUID playerUuid, Language detected, double confidence) {
        // Passing true marks the event asynchronous, so it is fired off the main server thread.
        super(true);
        this.playerUuid = playerUuid;
        this.detected = detected;
        this.confidence = confidence;
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public Language getDetected() { return detected; }
    public double getConfidence() { return confidence; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
