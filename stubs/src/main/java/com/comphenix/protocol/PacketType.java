// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the two chat packets MiroRix listens to.
package com.comphenix.protocol;

public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    public static final class Play {
        /**
         * Only two types; ProtocolLib's Play.Server defines many more.
         */
        public static final class Server {
            public static final PacketType SYSTEM_CHAT = new PacketType("SYSTEM_CHAT");
            public static final PacketType DISGUISED_CHAT = new PacketType("DISGUISED_CHAT");
        }
    }
}
