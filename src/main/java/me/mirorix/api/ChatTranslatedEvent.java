/*
 * Event that listeners receive after a chat translation, able to rewrite per-language texts or
 * cancel.
 */
package me.mirorix.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.mirorix.locale.Language;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a chat message has been translated. The event can be cancelled.
 */
public class ChatTranslatedEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through the static getHandlerList, so one list serves all instances.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final String original;
    private final Map<Language, String> translations;
    private boolean cancelled;

    public ChatTranslatedEvent(Player sender, String original, Map<Language, String> translations) {
        // Passing true marks the event asynchronous, so it is fired off the main server thread.
        super(true);
        this.sender = sender;
        this.original = original;
        // The map is copied, so setTranslation never writes into the caller's map.
        this.translations = new HashMap<>(translations);
    }

    public Player getSender() { return sender; }
    public String getOriginal() { return original; }
    /**
     * This is a read-only view of the internal copy; entries change only through setTranslation,
     * and the view shows those changes.
     */
    public Map<Language, String> getTranslations() { return Collections.unmodifiableMap(translations); }
    public void setTranslation(Language lang, String text) { this.translations.put(lang, text); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
