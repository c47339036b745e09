/*
 * Runs the plugin end to end on a TestServer started in a fresh temporary folder with config
 * overrides. The tests drive it with text commands such as join, chat, sysmsg and lang gc, then
 * check what each player saw through output lines of the form [viewer] text.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.mirorix.api.ChatTranslatedEvent;
import me.mirorix.api.PlayerLanguageDetectedEvent;
import me.mirorix.locale.Language;
import me.mirorix.translate.RulebookEngine;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    @TempDir Path dir;

    @Test
    void chatLineReachesEachViewerInTheirLanguage() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // Locales es_ES and en_US select es and en by their language part, so only Alex needs
            // a translation of Steve's English line.
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            t.await("[Alex] <Steve> hola");
            assertTrue(t.output().contains("[Steve] <Steve> hello"));
        }
    }

    /** Another plug-in's listener cancels the first line and rewrites the Spanish text of the second. */
    public static class OtherPlugin implements Listener {
        @EventHandler
        public void onTranslated(ChatTranslatedEvent e) {
            // Cancelling the hello event leaves Alex with the original text, which the first
            // contains check expects.
            if (e.getOriginal().equals("hello")) e.setCancelled(true);
            else e.setTranslation(new Language("es", "Español"), "buenas a todos");
        }
    }

    @Test
    void chatTranslatedEventCanCancelOrChangeTheTranslation() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            Bukkit.getPluginManager().registerEvents(new OtherPlugin(), MiroRix.getInstance());
            // good morning is not cancelled, so the listener's setTranslation replaces the Spanish
            // text that Alex receives.
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello", "chat Steve good morning");
            t.await("[Alex] <Steve> buenas a todos");
            assertTrue(t.output().contains("[Alex] <Steve> hello"));
            assertTrue(t.output().contains("[Steve] <Steve> good morning"));
        }
    }

    @Test
    void repeatedLineComesFromTheCacheUntilGc() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // The subclass counts only the calls that reach the engine, so cache hits are not
            // counted.
            MiroRix.getInstance().getTranslationManager().setEngine(new RulebookEngine(MiroRix.getInstance().getAsyncExecutor()) {
                @Override
                public String translate(String text, Language from, Language to) {
                    calls.incrementAndGet();
                    return super.translate(text, from, to);
                }
            });
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello", "chat Steve hello");
            // The second hello finds the cache entry en|es|hello, so the engine ran once.
            assertEquals(1, calls.get());
            t.run("lang gc").await("Caches cleared.");
            t.run("chat Steve hello");
            assertEquals(2, calls.get());
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of hola lines Alex saw: one per chat, three in all.
            assertEquals(3, t.output().split("\\[Alex] <Steve> hola", -1).length - 1);
        }
    }

    public static class DetectionListener implements Listener {
        /**
         * Static so the test can read the last event outside the listener, and volatile so the
         * write is visible to the reading thread.
         */
        static volatile PlayerLanguageDetectedEvent last;

        @EventHandler
        public void onDetected(PlayerLanguageDetectedEvent e) { last = e; }
    }

    @Test
    void heuristicDetectionOffersTheLanguageOfAccentedWords() throws Exception {
        List<Map<String, String>> languages = List.of(Map.of("code", "en", "name", "English"), Map.of("code", "es", "name", "Español"),
                Map.of("code", "fr", "name", "Français"), Map.of("code", "de", "name", "Deutsch"),
                Map.of("code", "it", "name", "Italiano"), Map.of("code", "pt", "name", "Português"));
        // Turning client-locale off keeps pt_BR from choosing Alex's language. A minimum of 1
        // makes every line a detection attempt, since any count modulo 1 is 0, and the low
        // threshold lets a few accented words suffice.
        try (TestServer t = TestServer.start(dir, Map.of("detector.type", "heuristic", "languages.static", languages,
                "client-locale.enabled", false, "autodetect.min-messages-before-detect", 1,
                "autodetect.confidence-threshold", 0.1))) {
            Bukkit.getPluginManager().registerEvents(new DetectionListener(), MiroRix.getInstance());
            t.run("join Alex pt_BR", "chat Alex você não está");
            t.await("[Alex] Detected language: Português (pt) [Accept] [Choose]");
            assertEquals("pt", DetectionListener.last.getDetected().getCode());
            // This line is Spanish, so the next offer names es rather than pt.
            t.run("chat Alex mañana después está");
            t.await("[Alex] Detected language: Español (es) [Accept] [Choose]");
        }
    }

    @Test
    void linguaDetectionFindsItsModelsAfterRelocation() throws Exception {
        // Same detection settings with the detector left at its configured default, fed one long
        // Spanish sentence.
        try (TestServer t = TestServer.start(dir, Map.of("client-locale.enabled", false, "autodetect.min-messages-before-detect", 1))) {
            t.run("join Alex es_ES", "chat Alex hola amigos, ¿cómo estáis todos hoy? Yo estoy muy bien, gracias");
            t.await("[Alex] Detected language: Español (es) [Accept] [Choose]");
        }
    }

    @Test
    void systemChatOfOtherPluginsIsTranslatedPerReceiver() throws Exception {
        // The regex splits "{Steve} thank you" into the name Steve and the message "thank you";
        // the template puts the translated message back after the braced name.
        Map<String, Object> custom = Map.of("regex", "^\\{([^}]+)\\} (.+)$", "name-group", 1, "message-group", 2, "template", "{{name}} {message}");
        try (TestServer t = TestServer.start(dir, Map.of("packet-interception.custom-formats", List.of(custom)))) {
            t.run("join Alex es_ES", "join Steve en_US", "sysmsg <Steve> hello", "sysmsg {Steve} thank you",
                    "sysmsg [VIP] Alex: hola", "sysmsg <Steve> !hello");
            t.await("[Alex] <Steve> hola");
            t.await("[Alex] {Steve} gracias");
            assertTrue(t.output().contains("[Steve] {Steve} thank you"));
            // The rank in front is not the sender, and a message starting with ! is let through.
            t.await("[Steve] [VIP] Alex: hello");
            assertTrue(t.output().contains("[Alex] <Steve> !hello"));
        }
    }
}
