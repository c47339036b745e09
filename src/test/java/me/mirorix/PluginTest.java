/*
 * Tests enabling and disabling, lang reload rereading config.yml, and the ways the language list
 * can be configured. TestServer writes each setting into the jar's config.yml before start, so a
 * null value removes a key.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
    @TempDir Path dir;

    @Test
    void enableMigratesTheOldSqliteKeyAndDisableIsClean() throws Exception {
        String db = dir.resolve("old/languages.db").toString();
        // A HashMap, because Map.of rejects null values and a null is needed to remove a key.
        Map<String, Object> settings = new java.util.HashMap<>();
        // TestServer sets storage.sqlite-file first; this null removes it, leaving only the old
        // top-level sqlite-file for enable to move.
        settings.put("storage.sqlite-file", null);
        settings.put("sqlite-file", db);
        // Not in try-with-resources, so close runs before the config file and the output are
        // checked.
        TestServer t = TestServer.start(dir, settings);
        t.run("join Alex es_ES");
        t.close();
        File config = new File(t.dataFolder, "config.yml");
        // The new key now holds the old path, showing that enable rewrote config.yml, and the
        // database file exists at that path.
        assertEquals(db, YamlConfiguration.loadConfiguration(config).getString("storage.sqlite-file"));
        assertTrue(Files.exists(Path.of(db)));
        assertTrue(t.output().contains("[INFO] [MiroRix] MiroRix disabled."));
    }

    @Test
    void reloadFollowsConfigYml() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            File file = new File(t.dataFolder, "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Saved to disk before reload, so only the reload can bring in the exclusion of fr.
            config.set("languages.exclude", List.of("fr"));
            config.save(file);
            t.run("join Alex es_ES", "op Alex", "cmd Alex lang reload");
            t.await("[Alex] MiroRix reloaded.");
            t.run("cmd Alex lang set fr");
            t.await("[Alex] Unknown language code. Available: ");
            assertTrue(t.output().contains("[INFO] [MiroRix] Languages configured: 4, default=en"));
        }
    }

    @Test
    void languagesFromOverridesIncludeAndLegacyList() throws Exception {
        // overrides renames es to Castellano, and include limits the codes to en, es and de; tab
        // lists client, then the codes in alphabetical order.
        try (TestServer t = TestServer.start(dir, Map.of("languages.overrides", List.of(Map.of("code", "es", "name", "Castellano")),
                "languages.include", List.of("en", "es", "de")))) {
            t.run("join Alex es_ES", "tab Alex lang set ");
            t.await("[Alex] Set your language to Castellano (es)");
            t.await("[Alex] tab: client, de, en, es");
        }
        // A top-level languages list of code and name maps is still read; the subfolder keeps its
        // files apart from the first server's.
        try (TestServer t = TestServer.start(dir.resolve("legacy"), Map.of("languages",
                List.of(Map.of("code", "en", "name", "English"), Map.of("code", "ru", "name", "Русский"))))) {
            t.run("join Ivan ru_RU", "tab Ivan lang set ");
            t.await("[Ivan] Set your language to Русский (ru)");
            t.await("[Ivan] tab: client, en, ru");
        }
    }
}
