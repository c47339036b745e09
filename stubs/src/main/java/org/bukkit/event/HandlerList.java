// Stand-in for Paper's org.bukkit.event.HandlerList. The stand-in PluginManager keeps the
// registered handlers itself, so this only marks an event type as callable.
package org.bukkit.event;

public class HandlerList {
}
