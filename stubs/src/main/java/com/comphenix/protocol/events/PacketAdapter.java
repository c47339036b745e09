// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketAdapter.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final List<PacketType> types;

    protected PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        this.types = List.of(types);
    }

    public Plugin getPlugin() { return plugin; }
    public ListenerPriority getPriority() { return priority; }
    public List<PacketType> getSendingTypes() { return types; }

    /**
     * Does nothing here; ProtocolLib's version throws IllegalStateException unless overridden.
     */
    public void onPacketSending(PacketEvent event) {
    }
}
