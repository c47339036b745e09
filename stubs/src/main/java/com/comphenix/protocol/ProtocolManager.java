// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager: outgoing packets pass through
// the registered listeners of their type, from LOWEST to MONITOR priority.
package com.comphenix.protocol;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
    }

    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    /** Runs the packet through the listeners; answers whether it is still to be sent. */
    public boolean sendServerPacket(Player receiver, PacketContainer packet) {
        PacketEvent event = new PacketEvent(packet, receiver);
        listeners.stream()
                .filter(l -> l.getSendingTypes().contains(packet.getType()))
                .sorted(Comparator.comparing(PacketAdapter::getPriority))
                .forEach(l -> l.onPacketSending(event));
        // ProtocolLib's own sendServerPacket returns nothing and sends the packet; this one only
        // returns the verdict.
        return !event.isCancelled();
    }
}
