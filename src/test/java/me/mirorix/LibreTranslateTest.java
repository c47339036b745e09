/*
 * Runs the python LibreTranslate script from the stubs folder as a child process on a free local
 * port and points the plugin's config at it. The tests cover chat translation, the health command
 * and fetching the language list. Each test destroys the process in finally, so a failed assertion
 * does not leave it running.
 */
package me.mirorix;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class LibreTranslateTest {
    @TempDir Path dir;

    @Test
    void chatLineIsTranslatedByLibreTranslate() throws Exception {
        int port = freePort();
        Process lt = startStandIn(port, "en,es,fr");
        try (TestServer t = TestServer.start(dir, Map.of("libretranslate.enabled", true,
                "libretranslate.base-url", "http://127.0.0.1:" + port))) {
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            // Alex, set to es, gets Steve's line through the script, marked [es].
            t.await("[Alex] <Steve> [es] hello");
        } finally {
            lt.destroy();
        }
    }

    @Test
    void healthReportsReachableThenFailedAndRemoteIsRefused() throws Exception {
        int port = freePort();
        Process lt = startStandIn(port, "en,es,fr");
        try (TestServer t = TestServer.start(dir, Map.of("libretranslate.base-url", "http://127.0.0.1:" + port))) {
            t.run("lang health");
            t.await("LibreTranslate reachable at http://127.0.0.1:" + port);
            lt.destroy();
            // waitFor makes sure the process is gone before the second health check, so that check
            // cannot still reach it.
            lt.waitFor();
            t.run("lang health");
            t.await("Health check failed: ");
        } finally {
            lt.destroy();
        }
        // This base-url is not on the local host, and allow-remote is not set here, so the plugin
        // refuses it instead of connecting.
        try (TestServer t = TestServer.start(dir, Map.of("libretranslate.enabled", true,
                "libretranslate.base-url", "http://example.com:5000"))) {
            t.run("lang health");
            t.await("LibreTranslate base-url is remote but allow-remote is false.");
            // The adapter refuses to send the chat line there, so it stays untranslated.
            t.run("join Alex es_ES", "join Steve en_US", "chat Steve hello");
            t.await("Refusing remote LibreTranslate base-url http://example.com:5000");
            t.await("[Alex] <Steve> hello");
        }
    }

    @Test
    @Timeout(60)
    void languagesAreAddedFromLibreTranslate() throws Exception {
        int port = freePort();
        Process lt = startStandIn(port, "en,es,pt");
        try (TestServer t = TestServer.start(dir, Map.of("languages.auto-from-libretranslate", true,
                "libretranslate.base-url", "http://127.0.0.1:" + port))) {
            t.run("join Steve en_US", "lang set pt Steve");
            t.await("Set language for Steve to Portuguese (pt)");
        } finally {
            lt.destroy();
        }
        // A server that takes the connection and never answers does not hold up the enable.
        try (ServerSocket silent = new ServerSocket(0);
             TestServer t = TestServer.start(dir.resolve("silent"), Map.of("languages.auto-from-libretranslate", true,
                     "libretranslate.base-url", "http://127.0.0.1:" + silent.getLocalPort()))) {
            // start has already seen MiroRix enabled, so enable did not wait for an answer; the
            // timeout message must then appear within await's ten seconds.
            t.await("Failed to fetch LT languages: HttpTimeoutException");
        }
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed at once so the
     * script can bind that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in LibreTranslate server and waits until it accepts connections. */
    static Process startStandIn(int port, String loadOnly) throws Exception {
        // The script path resolves against the working directory, so the tests expect the stubs
        // folder in its parent; discarding output keeps the child from blocking on full pipes.
        Process p = new ProcessBuilder("python3", "../stubs/libretranslate/libretranslate.py",
                "--port", String.valueOf(port), "--load-only", loadOnly)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Up to 200 tries 50 ms apart, about ten seconds in all; a refused connection only means
        // the port is not listening yet.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        p.destroy();
        // fail throws, so the return after it is never reached.
        fail("Stand-in LibreTranslate did not start on port " + port);
        return p;
    }
}
