// Stand-in for ProtocolLib's com.comphenix.protocol.wrappers.WrappedChatComponent: a chat component
// as its JSON text.
package com.comphenix.protocol.wrappers;

/**
 * The JSON is kept as given and never parsed, unlike ProtocolLib.
 */
public final class WrappedChatComponent {
    private final String json;

    private WrappedChatComponent(String json) {
        this.json = json;
    }

    /**
     * Unlike Paper, the message cannot be replaced: there is no message(Component) setter.
     */
    public static WrappedChatComponent fromJson(String json) { return new WrappedChatComponent(json); }

    public String getJson() { return json; }
}
