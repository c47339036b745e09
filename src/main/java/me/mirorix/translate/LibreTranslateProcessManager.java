package me.mirorix.translate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import me.mirorix.MiroRix;
import me.mirorix.config.ConfigManager;

/**
 * Runs LibreTranslate as a child process on 127.0.0.1, either from the configured command or from
 * a Python environment bootstrapped in the data folder, and restarts it when the watchdog finds
 * it dead or unresponsive.
 */
public class LibreTranslateProcessManager {
    private final MiroRix plugin;
    private final ConfigManager cfg;
    private final Logger log;
    /**
     * Used only for the watchdog's health checks.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    /**
     * process, launched, starting, failures and answered are read and written only under this
     * object's lock.
     */
    private Process process;
    // The command line the current process was started with.
    private List<String> launched;
    // True while the bootstrap thread prepares the environment; stop() clears it to cancel.
    private boolean starting;
    private ScheduledExecutorService watchdog;
    /**
     * Health checks failed in a row by the current process.
     */
    private int failures;
    // Set once the current process has answered /languages. Until then only a dead process counts
    // as a failed check, so a slow first start (model download) is not restarted.
    private boolean answered;

    public LibreTranslateProcessManager(MiroRix plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.log = plugin.getLogger();
    }

    /**
     * Starts the process unless it is starting or already running as config.yml describes it; a
     * process started with other settings is stopped and started again. Answers false when it
     * cannot be started; the reason is logged.
     */
    public synchronized boolean start() {
        String base = "http://127.0.0.1:" + cfg.getLibreTranslateManagedPort();
        String command = cfg.getLibreTranslateManagedCommand();
        // The full command line, including port, load-only and extra args, is compared with the
        // one launched. Any config change restarts the process, and stop() also drops the override
        // and the watchdog, which are set again below.
        if (!starting && process != null && process.isAlive()) {
            // Without a command, the bootstrapped environment's executable is what would be
            // launched.
            List<String> wanted = command != null && !command.isBlank() ? split(command) : List.of(venv().resolve("bin/libretranslate").toString());
            if (!arguments(wanted).equals(launched)) stop();
        }
        // While the bootstrap runs or a matching process lives, only the override is refreshed,
        // and no second process starts.
        if (starting || (process != null && process.isAlive())) {
            cfg.setLibreTranslateBaseUrlOverride(base);
            return true;
        }
        if (command != null && !command.isBlank()) {
            if (!launch(split(command))) return false;
        } else if (cfg.isLibreTranslateManagedBootstrapEnabled()) {
            // Set before the thread starts, so a concurrent start() or check() already sees the
            // bootstrap in progress.
            starting = true;
            Thread t = new Thread(this::bootstrap, "MiroRix-LibreTranslate-Bootstrap");
            // A daemon thread, so a bootstrap in progress does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        } else {
            log.warning("Cannot start managed LibreTranslate: libretranslate.managed.command is empty and bootstrap is disabled.");
            return false;
        }
        // Set while the bootstrap may still be running, so translations fail until the server
        // answers on the port.
        cfg.setLibreTranslateBaseUrlOverride(base);
        // The watchdog starts only once, and check() skips while starting is true.
        startWatchdog();
        return true;
    }

    /** Ends the process and the watchdog; answers whether it was running (or starting). */
    public synchronized boolean stop() {
        // The watchdog is ended first, so it cannot restart the process being stopped.
        if (watchdog != null) {
            watchdog.shutdownNow();
            watchdog = null;
        }
        // Read before starting is cleared, so a stop during the bootstrap still answers true.
        boolean was = isRunning();
        // Clearing starting tells the bootstrap thread not to launch when it finishes.
        starting = false;
        if (process != null) {
            end(process);
            process = null;
        }
        // Without the override, the engine falls back to the configured base-url.
        cfg.setLibreTranslateBaseUrlOverride(null);
        if (was) log.info("Managed LibreTranslate stopped.");
        return was;
    }

    /** True while the process is alive or the bootstrap is preparing it. */
    public synchronized boolean isRunning() {
        return starting || (process != null && process.isAlive());
    }

    /** The command line for the given command, with the current managed settings. */
    private List<String> arguments(List<String> command) {
        List<String> cmd = new ArrayList<>(command);
        cmd.add("--host");
        cmd.add("127.0.0.1");
        cmd.add("--port");
        cmd.add(String.valueOf(cfg.getLibreTranslateManagedPort()));
        cmd.add("--load-only");
        cmd.add(cfg.getLibreTranslateManagedLoadOnly());
        if (cfg.isLibreTranslateManagedDownloadModels()) cmd.add("--update-models");
        String extra = cfg.getLibreTranslateManagedExtraArgs();
        if (extra != null) cmd.addAll(split(extra));
        return cmd;
    }

    private boolean launch(List<String> command) {
        List<String> cmd = arguments(command);
        try {
            // stderr is merged into stdout so one reader drains both. A pipe nobody reads can
            // block the child once it fills.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> pipeToLog(p), "MiroRix-LibreTranslate-Output");
            reader.setDaemon(true);
            reader.start();
            // These are set only after the process started. On IOException the previous values
            // stay.
            process = p;
            launched = cmd;
            // A fresh process must answer once before being unresponsive counts as a failure.
            answered = false;
            failures = 0;
            log.info("Started managed LibreTranslate (pid " + p.pid() + "): " + String.join(" ", cmd));
            return true;
        } catch (IOException e) {
            log.warning("Failed to start managed LibreTranslate (" + String.join(" ", cmd) + "): " + e.getMessage());
            return false;
        }
    }

    /** Creates the virtual environment and installs LibreTranslate when missing, then launches it. */
    private void bootstrap() {
        try {
            Path venv = venv();
            Path exe = venv.resolve("bin/libretranslate");
            // Each step runs only when its result is missing, so later starts reuse the
            // environment.
            if (!Files.isExecutable(exe)) {
                Path pip = venv.resolve("bin/pip");
                if (!Files.isExecutable(pip)) {
                    String python = cfg.getLibreTranslateManagedBootstrapPython();
                    if (python == null || python.isBlank()) python = "python3";
                    log.info("Creating Python environment for LibreTranslate in " + venv);
                    runStep(List.of(python, "-m", "venv", venv.toString()));
                }
                log.info("Installing LibreTranslate into " + venv + " (this can take several minutes)");
                runStep(List.of(pip.toString(), "install", "libretranslate"));
            }
            // The lock is taken again so stop() cannot run between the check of starting and the
            // launch.
            synchronized (this) {
                // stop() was called meanwhile.
                if (!starting) return;
                starting = false;
                // A failed launch is logged inside launch. With starting already false, isRunning
                // then answers false.
                launch(List.of(exe.toString()));
            }
        } catch (Exception e) {
            log.warning("LibreTranslate bootstrap failed: " + e.getMessage());
            synchronized (this) {
                // Cleared so a later start() can try again.
                starting = false;
            }
        }
    }

    private Path venv() {
        // Absolute and normalized, so the path still works when handed to child processes.
        return plugin.getDataFolder().toPath().resolve("libretranslate-venv").toAbsolutePath().normalize();
    }

    private void runStep(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads until the child closes its output, so the output is drained before waitFor.
        pipeToLog(p);
        int code = p.waitFor();
        // A nonzero exit aborts the bootstrap through this exception.
        if (code != 0) throw new IOException(String.join(" ", cmd) + " exited with code " + code);
    }

    private void pipeToLog(Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                log.info("[LibreTranslate] " + line);
            }
        } catch (IOException ignored) {
            // The stream closes when the process is ended.
        }
    }

    private void startWatchdog() {
        if (!cfg.isLibreTranslateManagedWatchdogEnabled() || watchdog != null) return;
        int interval = cfg.getLibreTranslateManagedWatchdogIntervalSeconds();
        watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MiroRix-LibreTranslate-Watchdog");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, so a slow check postpones the next one instead of overlapping it. The first
        // check comes after one interval.
        watchdog.scheduleWithFixedDelay(this::check, interval, interval, TimeUnit.SECONDS);
    }

    private void check() {
        Process p;
        synchronized (this) {
            // The lock is held only to read the state. The HTTP probe runs without it, so start()
            // and stop() are not held up for its timeout.
            if (starting || process == null) return;
            p = process;
        }
        boolean alive = p.isAlive();
        // A dead process is not probed.
        boolean ok = alive && answers();
        synchronized (this) {
            // The process was stopped or replaced while the check ran.
            if (p != process || watchdog == null) return;
            if (ok) {
                failures = 0;
                answered = true;
                return;
            }
            // A live process that has never answered is taken to be still loading and does not
            // count.
            if (alive && !answered) return;
            failures++;
            // A dead process counts on every check. With threshold 3 and a 30 s interval, a
            // restart comes about 90 s after the first failure.
            if (failures >= cfg.getLibreTranslateManagedWatchdogRestartThreshold()) {
                log.warning("Managed LibreTranslate failed " + failures + " health check(s) in a row; restarting it.");
                // Holds the lock for up to 7 s while the old process ends.
                end(p);
                String command = cfg.getLibreTranslateManagedCommand();
                if (command != null && !command.isBlank()) {
                    // The restart uses the current config, and launch resets failures and
                    // answered.
                    launch(split(command));
                } else {
                    launch(List.of(venv().resolve("bin/libretranslate").toString()));
                }
            }
        }
    }

    private boolean answers() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + cfg.getLibreTranslateManagedPort() + "/languages"))
                    .timeout(Duration.ofSeconds(3)).GET().build();
            // Only status 200 counts as healthy, and the body is not needed.
            return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void end(Process p) {
        // destroy asks the process to end. After 5 s it is forced, then given up to 2 more
        // seconds.
        p.destroy();
        try {
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                p.waitFor(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // The process is forced at once, and the interrupt flag is restored for the caller.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>();
        // Splits on single spaces and drops empty parts, so "a  b" gives [a, b]. Quotes are not
        // treated specially, so no argument can contain a space.
        for (String part : s.split(" ")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }
}
