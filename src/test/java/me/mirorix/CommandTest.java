/*
 * Drives the lang command through console lines and checks the replies printed to players and to
 * the console. Each test starts a fresh server in its own temporary folder with default settings,
 * and try-with-resources closes it.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir Path dir;

    @Test
    void setAndViewLanguages() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // The client locales given here, es_ES and en_US, are what lang set client later falls
            // back to for Alex and Steve.
            t.run("join Alex es_ES", "join Steve en_US", "cmd Alex lang set fr");
            t.await("[Alex] Your language is now Français (fr)");
            t.run("cmd Alex lang set xx");
            t.await("[Alex] Unknown language code. Available: ");
            // Naming another player needs permission, so Alex is refused until op Alex; after
            // that, both Alex and the target Steve get a reply.
            t.run("cmd Alex lang set de Steve");
            t.await("[Alex] You do not have permission to set other players' language.");
            t.run("op Alex", "cmd Alex lang set de Steve");
            t.await("[Alex] Set language for Steve to Deutsch (de)");
            t.await("[Steve] Your language was set to Deutsch (de) by an admin.");
            t.run("cmd Steve lang set client");
            t.await("[Steve] Your language is now English (en) (from your client settings)");
            t.run("lang set client Alex");
            t.await("Set language for Alex to Español (es) from client locale.");
            // All four lines run before any await, and await searches the whole output, so the
            // replies below are not checked in order.
            t.run("lang set fr", "lang set fr Nobody", "lang view Alex", "cmd Steve lang view");
            t.await("Console must specify a player: /lang set <code> <player>");
            t.await("Player not found or not online.");
            t.await("Alex language: Español (es)");
            t.await("[Steve] Your language: English (en)");
        }
    }

    @Test
    void helpAndTabCompletionShowAdminEntriesOnlyWithPermission() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("join Steve en_US", "cmd Steve lang", "tab Steve lang ");
            t.await("[Steve] tab: set, view");
            // These checks run without waiting, so they rely on the help lines being printed by
            // the time the tab reply is; a non-op sees view but not reload.
            assertTrue(t.output().contains("[Steve] /lang view [player] - View language"));
            assertFalse(t.output().contains("[Steve] /lang reload"));
            // Partial words complete by prefix: importm gives importModel, and e gives en and es.
            t.run("op Steve", "cmd Steve lang help", "tab Steve lang importm", "tab Steve lang set e", "tab Steve lang lt s");
            t.await("[Steve] /lang lt <start|stop|status> - Manage embedded LibreTranslate");
            t.await("[Steve] tab: importModel");
            t.await("[Steve] tab: en, es");
            t.await("[Steve] tab: start, stop, status");
        }
    }
}
