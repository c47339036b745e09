package me.mirorix;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The stand-in server with MiroRix on it, in a test's folder: the jar's config.yml with the given
 * settings, driven by console lines, and everything it prints kept for the test to read.
 */
final class TestServer implements AutoCloseable {
    final Server server;
    final File dataFolder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private TestServer(Path dir) {
        this.dataFolder = dir.resolve("plugins/MiroRix").toFile();
        // Autoflush, so every line lands in printed at once and await can see it.
        this.server = new Server(dir.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    static TestServer start(Path dir, Map<String, Object> settings) throws Exception {
        TestServer t = new TestServer(dir);
        // Starts from the jar's config.yml, so keys a test leaves alone keep their defaults.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(TestServer.class.getResource("/config.yml").toURI()));
        // Keeps the database inside the test folder; settings come after it, so a test can
        // override or remove it.
        config.set("storage.sqlite-file", dir.resolve("languages.db").toString());
        settings.forEach(config::set);
        // Written before start, so the plugin reads these settings on enable.
        config.save(new File(t.dataFolder, "config.yml"));
        t.server.start();
        // start returns only once the plugin is enabled.
        t.await("MiroRix enabled.");
        return t;
    }

    TestServer run(String... lines) {
        for (String line : lines) server.handleLine(line);
        return this;
    }

    /**
     * Everything printed since start, not only what followed the last command.
     */
    String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for the text to be printed. */
    void await(String text) throws InterruptedException {
        // 200 checks 50 ms apart: about ten seconds.
        for (int i = 0; i < 200; i++) {
            if (output().contains(text)) return;
            Thread.sleep(50);
        }
        fail("Not printed: " + text + "\n--- printed:\n" + output());
    }

    @Override
    public void close() {
        server.stop();
    }
}
