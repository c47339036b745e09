// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a chat packet's type and
// its chat component field.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

public class PacketContainer {
    private final PacketType type;
    /**
     * One slot for every type; ProtocolLib reads the packet's own fields.
     */
    private final StructureModifier<WrappedChatComponent> chatComponents = new StructureModifier<>(1);

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() { return type; }
    public StructureModifier<WrappedChatComponent> getChatComponents() { return chatComponents; }
}
