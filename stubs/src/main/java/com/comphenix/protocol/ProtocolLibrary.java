// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary, part of the stand-in server.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new ProtocolManager();

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() { return MANAGER; }
}
