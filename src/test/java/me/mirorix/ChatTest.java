package me.mirorix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    @TempDir Path dir;

    @Test
    void chatLineReachesEachViewerInTheirLanguage() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            t.await("[Alex] <Steve> hola");
            assertTrue(t.output().contains("[Steve] <Steve> hello"));
        }
    }
}
