// Stand-in for Paper's org.bukkit.event.Event.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** The stand-in calls every event on the caller's thread, asynchronous or not. */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
