/*
 * Checks what a player is shown on joining and when the client locale changes while online. The
 * first test covers the auto-accepted client locale; then, with auto-accept off, it covers an
 * offer for a matching locale and the language list for ja_JP, counting
 * PlayerLanguageRequestedEvent through a listener. The second test hooks a packet listener to see
 * which thread sends the switch prompt.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import me.mirorix.api.PlayerLanguageRequestedEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    @TempDir Path dir;

    public static class RequestListener implements Listener {
        /**
         * Static so the test can read it; it is cleared before the second server starts, so it
         * counts only that server's joins.
         */
        static final AtomicInteger requests = new AtomicInteger();

        @EventHandler
        public void onRequested(PlayerLanguageRequestedEvent e) { requests.incrementAndGet(); }
    }

    @Test
    void joinTakesOrOffersTheClientLocaleElseListsTheLanguages() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("join Alex es_ES");
            t.await("[Alex] Set your language to Español (es) based on your client settings.");
        }
        RequestListener.requests.set(0);
        // A subfolder gives this server its own config and sqlite file, and auto-accept false
        // turns a matched client locale into an offer instead of a switch.
        try (TestServer t = TestServer.start(dir.resolve("offer"), Map.of("client-locale.auto-accept", false))) {
            Bukkit.getPluginManager().registerEvents(new RequestListener(), MiroRix.getInstance());
            t.run("join Luc fr_FR", "join Kenji ja_JP");
            t.await("[Luc] Detected your client language: Français (fr). [Accept] [Choose]");
            t.await("[Kenji] Please choose your language: [");
            // Two events in total, one for each joining player, whether the player is offered a
            // match or shown the list.
            assertEquals(2, RequestListener.requests.get());
        }
    }

    /**
     * Written on the thread that sends the Switch prompt; volatile so the test thread reads the
     * latest value.
     */
    static volatile String promptThread;

    @Test
    void clientLanguageChangedWhileOnlineOffersASwitch() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("join Alex es_ES");
            // The locale is polled every 5 seconds; the change counts from the second poll on.
            Thread.sleep(5500);
            // Added after the join so only later packets are seen; it only records the thread and
            // leaves the packet as it is.
            ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(MiroRix.getInstance(), ListenerPriority.HIGHEST, PacketType.Play.Server.SYSTEM_CHAT) {
                @Override
                public void onPacketSending(PacketEvent e) {
                    if (e.getPacket().getChatComponents().read(0).getJson().contains("Switch")) promptThread = Thread.currentThread().getName();
                }
            });
            t.run("locale Alex fr_FR");
            t.await("[Alex] Your client language changed to Français (fr). [Switch] [Keep]");
            // The player is read and sent to from the main thread, as a server requires.
            assertEquals("Server thread", promptThread);
        }
    }
}
