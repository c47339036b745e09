// Stand-in for Paper's org.bukkit.entity.Player: an online player with a client locale. Whatever is
// sent to it leaves as a SYSTEM_CHAT packet through ProtocolLib's listeners before it is shown.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public final class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final PrintStream out;
    private volatile Locale locale;
    private volatile boolean op;

    public Player(String name, Locale locale, PrintStream out) {
        this.name = name;
        // Offline-mode id: the same name is the same player after a restart.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
        this.out = out;
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public Locale locale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }
    public void setOp(boolean op) { this.op = op; }

    /**
     * Every permission follows op here; Paper also grants non-ops the permissions whose default is
     * true.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(Component message) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SYSTEM_CHAT);
        packet.getChatComponents().write(0, WrappedChatComponent.fromJson(GsonComponentSerializer.gson().serialize(message)));
        if (ProtocolLibrary.getProtocolManager().sendServerPacket(this, packet)) {
            show(GsonComponentSerializer.gson().deserialize(packet.getChatComponents().read(0).getJson()));
        }
    }

    /** What the client displays: a chat line rendered for this player, or a packet that got through. */
    public void show(Component component) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(component));
    }
}
