/*
 * Tests the local model engine, an external command the plugin runs as a child process, here
 * model.py from the stubs folder. One test imports the model by command and checks that it is
 * saved to config.yml, used for chat, and ends after the server stops. The other kills the model
 * and expects the next chat line to start it again. Model processes are found by scanning this
 * JVM's descendants for the script path.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalModelTest {
    /**
     * Absolute and normalized, so it matches both the saved config value and the child's command
     * line.
     */
    static final String MODEL = Path.of("../stubs/localmodel/model.py").toAbsolutePath().normalize().toString();

    @TempDir Path dir;

    @Test
    void importedModelTranslatesChatAndEndsWithTheServer() throws Exception {
        List<ProcessHandle> running;
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("join Alex es_ES", "join Steve en_US", "lang importModel " + MODEL);
            t.await("Local model command set. Using LocalModelEngineAdapter.");
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "config.yml"));
            assertTrue(saved.getBoolean("local-model.enabled", false));
            assertEquals(MODEL, saved.getString("local-model.command"));
            t.run("chat Steve hello");
            t.await("[Alex] <Steve> (es) hello");
            // Exactly one model process is running while the server is up.
            running = modelProcesses();
            assertEquals(1, running.size());
        }
        // After close, waits up to five seconds for that process to exit; if it does not, get
        // throws TimeoutException and the test fails.
        running.get(0).onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    void deadModelIsStartedAgain() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("local-model.enabled", true, "local-model.command", MODEL))) {
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            t.await("[Alex] <Steve> (es) hello");
            // Waiting for each exit makes sure the next chat line finds the model gone, not still
            // shutting down.
            for (ProcessHandle p : modelProcesses()) {
                p.destroyForcibly();
                p.onExit().get(5, TimeUnit.SECONDS);
            }
            t.run("chat Steve thanks");
            t.await("[Alex] <Steve> (es) thanks");
        }
    }

    private static List<ProcessHandle> modelProcesses() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains(MODEL)).toList();
    }
}
