/*
 * Tests the mode where the plugin itself launches LibreTranslate, here the python script from the
 * stubs folder, on a configured port and controls it with lang lt. The child starts and restarts
 * in the background, so checks go through poll, which reruns a console line until the wanted text
 * appears after that point. The tests cover the start and stop commands, the watchdog restarting a
 * killed child, the child ending with the server, and reload moving the child to a new port or
 * back to an external base-url.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagedLibreTranslateTest {
    /**
     * An absolute path, used both as the configured command and to find the child among process
     * command lines.
     */
    static final String STAND_IN = Path.of("../stubs/libretranslate/libretranslate.py").toAbsolutePath().normalize().toString();

    @TempDir Path dir;

    @Test
    void pluginRunsLibreTranslateAndLtCommandsControlIt() throws Exception {
        int port = LibreTranslateTest.freePort();
        String base = "http://127.0.0.1:" + port;
        try (TestServer t = TestServer.start(dir, managed(port))) {
            poll(t, "lang lt status", "Running at " + base, 5);
            poll(t, "lang health", "LibreTranslate reachable at " + base + " (✓)", 10);
            // One second gives two tries, enough for commands that answer directly.
            poll(t, "lang lt stop", "Stopped managed LibreTranslate.", 1);
            poll(t, "lang lt status", "Not running.", 1);
            poll(t, "lang lt start", "Starting managed LibreTranslate (see console logs).", 1);
            poll(t, "lang health", "LibreTranslate reachable at " + base + " (✓)", 10);
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            t.await("[Alex] <Steve> [es] hello");
        }
    }

    @Test
    void watchdogRestartsKilledProcessAndServerStopEndsIt() throws Exception {
        int port = LibreTranslateTest.freePort();
        try (TestServer t = TestServer.start(dir, managed(port))) {
            poll(t, "lang health", "LibreTranslate reachable at http://127.0.0.1:" + port + " (✓)", 10);
            // get(0) throws if no matching child exists, so this also checks that the plugin
            // started one.
            ProcessHandle first = standIns(port).get(0);
            first.destroyForcibly();
            // managed() sets the watchdog to check every second with threshold 1, so the restart
            // follows soon after the kill.
            t.await("restarting it");
            poll(t, "lang health", "LibreTranslate reachable at http://127.0.0.1:" + port + " (✓)", 15);
            // A different pid shows that a new process was started.
            assertNotEquals(first.pid(), standIns(port).get(0).pid());
        }
        assertEquals(List.of(), standIns(port));
    }

    @Test
    void reloadRestartsChildOnNewPortThenReturnsToBaseUrl() throws Exception {
        int port = LibreTranslateTest.freePort();
        int external = LibreTranslateTest.freePort();
        Process lt = LibreTranslateTest.startStandIn(external, "en,es");
        try (TestServer t = TestServer.start(dir, managed(port))) {
            poll(t, "lang health", "LibreTranslate reachable at http://127.0.0.1:" + port + " (✓)", 10);
            // Chosen while the child still holds port, so it cannot be that same number.
            int moved = LibreTranslateTest.freePort();
            File file = new File(t.dataFolder, "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("libretranslate.managed.port", moved);
            config.save(file);
            // reload reads config.yml from disk, which is why the file is saved first.
            t.run("lang reload");
            poll(t, "lang health", "LibreTranslate reachable at http://127.0.0.1:" + moved + " (✓)", 10);
            // The same config object is changed again, so the saved file keeps the moved port as
            // well.
            config.set("libretranslate.managed.enabled", false);
            config.set("libretranslate.enabled", true);
            config.set("libretranslate.base-url", "http://127.0.0.1:" + external);
            config.save(file);
            t.run("lang reload");
            poll(t, "lang health", "LibreTranslate reachable at http://127.0.0.1:" + external + " (✓)", 10);
        } finally {
            lt.destroy();
        }
    }

    @Test
    void startNeedsManagedEnabled() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            // run returns the TestServer, so await can be chained.
            t.run("lang lt start").await("Enable libretranslate.managed.enabled in config.yml first.");
        }
    }

    private static Map<String, Object> managed(int port) {
        return Map.of("libretranslate.managed.enabled", true,
                "libretranslate.managed.command", STAND_IN,
                "libretranslate.managed.port", port,
                "libretranslate.managed.load-only", "en,es,fr",
                "libretranslate.managed.watchdog.interval-seconds", 1,
                "libretranslate.managed.watchdog.restart-threshold", 1);
    }

    private static List<ProcessHandle> standIns(int port) {
        return ProcessHandle.current().descendants()
                .filter(h -> h.info().commandLine().orElse("").contains(STAND_IN + " --host 127.0.0.1 --port " + port + " "))
                .toList();
    }

    /** Runs the console line every half second until text is printed after it, for up to the given seconds. */
    private static void poll(TestServer t, String line, String text, int seconds) throws InterruptedException {
        // Only output after this point counts, so text printed by an earlier step cannot pass the
        // poll.
        int from = t.output().length();
        // seconds * 2 tries with 500 ms sleeps; for 10 seconds that is 20 runs of the line, and
        // each run may print its own reply.
        for (int i = 0; i < seconds * 2; i++) {
            t.run(line);
            Thread.sleep(500);
            if (t.output().substring(from).contains(text)) return;
        }
        fail("Not printed: " + text + "\n--- printed:\n" + t.output());
    }
}
