/*
 * Tests that chosen languages persist across restarts and through export and import, and how often
 * auto-detection prompts. Each server keeps its sqlite file in its own folder, so restarting on
 * the same folder reads the stored data and a new folder starts empty.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StorageTest {
    @TempDir Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "yaml"})
    void chosenLanguageSurvivesRestart(String type) throws Exception {
        // Both storage types run the same steps and must give the same result.
        Map<String, Object> settings = Map.of("storage.type", type);
        // Joining with en_US stores English first, so the restart must bring back the later choice.
        try (TestServer t = TestServer.start(dir, settings)) {
            t.run("join Steve en_US", "cmd Steve lang set es");
            t.await("[Steve] Your language is now Español (es)");
        }
        try (TestServer t = TestServer.start(dir, settings)) {
            t.run("join Steve en_US", "lang view Steve");
            t.await("Steve language: Español (es)");
        }
    }

    @Test
    void viewShowsDefaultWithoutChoice() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // ja_JP sets no language on join, so with nothing stored, view shows the default,
            // English.
            t.run("join Steve ja_JP", "lang view Steve");
            t.await("Steve language: English (en)");
        }
    }

    @Test
    void exportIsReadBackByImport() throws Exception {
        // In the shared parent folder, so both servers, in a and in b, can reach it.
        Path json = dir.resolve("players.json");
        try (TestServer t = TestServer.start(dir.resolve("a"), Map.of())) {
            t.run("join Steve en_US", "cmd Steve lang set es", "lang export " + json);
            t.await("Exported 1 players to ");
        }
        Path fresh = dir.resolve("b");
        try (TestServer t = TestServer.start(fresh, Map.of())) {
            // Steve joins b with ja_JP first, so the Español shown later can only come from the
            // import.
            t.run("join Steve ja_JP", "lang import " + json);
            t.await("Imported 1 player entries.");
            t.run("lang view Steve");
            t.await("Steve language: Español (es)");
        }
        // The imported choice was stored, not only kept in memory.
        try (TestServer t = TestServer.start(fresh, Map.of())) {
            t.run("join Steve ja_JP", "lang view Steve");
            t.await("Steve language: Español (es)");
        }
    }

    @Test
    void detectionIsOfferedOnEveryNthLine() throws Exception {
        // Threshold 0.0 accepts any guess, leaving the message count as the only condition.
        try (TestServer t = TestServer.start(dir, Map.of("detector.type", "heuristic",
                "autodetect.min-messages-before-detect", 2, "autodetect.confidence-threshold", 0.0))) {
            t.run("join Steve ja_JP", "chat Steve hola amigos", "chat Steve como estan", "chat Steve muy bien");
            t.await("[Steve] Detected language:");
            // Lets a prompt wrongly given for the 1st or 3rd line arrive too.
            Thread.sleep(500);
            // Split with limit -1 keeps trailing empty parts, so the number of pieces minus one
            // counts the occurrences; with three lines and every 2nd line counted, only the 2nd
            // may prompt.
            assertEquals(1, t.output().split("Detected language:", -1).length - 1, t.output());
        }
    }
}
