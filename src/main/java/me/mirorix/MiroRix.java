/*
 * Boots and tears down a chat translation plugin. onEnable loads config, then builds the async
 * executor, player language storage, a language detector, a translation engine and a cached
 * TranslationManager, and hands those shared instances to the listeners and the lang command.
 * Order matters because each object reads config and several take earlier ones as constructor
 * arguments. When few languages are known at startup, scheduled tasks reload config later and may
 * swap in a Lingua detector. onDisable releases the packet listener, local model engine,
 * LibreTranslate process, executor and storage, in that order.
 */
package me.mirorix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import me.mirorix.command.LanguageCommand;
import me.mirorix.config.ConfigManager;
import me.mirorix.detect.HeuristicDetector;
import me.mirorix.detect.LanguageDetector;
import me.mirorix.detect.LinguaDetector;
import me.mirorix.listener.ChatListener;
import me.mirorix.listener.ClientOptionsListener;
import me.mirorix.listener.JoinListener;
import me.mirorix.listener.PacketChatListener;
import me.mirorix.manager.TranslationManager;
import me.mirorix.storage.PlayerLanguageService;
import me.mirorix.storage.PlayerLanguageStore;
import me.mirorix.storage.SQLitePlayerLanguageStore;
import me.mirorix.storage.YamlPlayerLanguageStore;
import me.mirorix.translate.LibreTranslateEngineAdapter;
import me.mirorix.translate.LibreTranslateProcessManager;
import me.mirorix.translate.LocalModelEngineAdapter;
import me.mirorix.translate.RulebookEngine;
import me.mirorix.translate.TranslationEngine;
import me.mirorix.util.AsyncExecutor;
import me.mirorix.util.LRUCache;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class MiroRix extends JavaPlugin {
    /**
     * Static handle set at the start of onEnable; getInstance returns null before the plugin has
     * been enabled.
     */
    private static MiroRix INSTANCE;
    private Logger log;

    private ConfigManager configManager;
    private AsyncExecutor asyncExecutor;
    private PlayerLanguageService playerLanguageService;
    private LanguageDetector languageDetector;
    private TranslationEngine translationEngine;
    private TranslationManager translationManager;
    private LibreTranslateProcessManager ltProcess;
    private PacketChatListener packetChatListener;

    public static MiroRix getInstance() { return INSTANCE; }

    @Override
    public void onEnable() {
        INSTANCE = this;
        log = getLogger();

        // Save default config
        saveDefaultConfig();

        // Load configuration
        configManager = new ConfigManager(this);
        configManager.migrateOldStorage();
        configManager.load();

        // Ensure sqlite path exists if using sqlite
        ensureSqlitePath();

        // Initialize executor and services
        asyncExecutor = new AsyncExecutor(configManager.getMaxTranslationThreads());
        // ensureSqlitePath has already run, so the SQLite file's parent directory exists when the
        // store is constructed here.
        playerLanguageService = new PlayerLanguageService(configManager, createStoreFromConfig(), getDataFolder());
        // The detector is chosen from the languages configured right now; the deferred tasks below
        // may later replace it through setLanguageDetector.
        languageDetector = createDetectorFromConfig();

        // If LibreTranslate managed is enabled, start the process immediately
        if (configManager.isLibreTranslateManagedEnabled()) {
            ltProcess = new LibreTranslateProcessManager(this, configManager);
            // The process is started before createEngineFromConfig runs, so the LibreTranslate
            // engine adapter is built while the managed server is already launching.
            ltProcess.start();
            // If languages not yet populated, schedule a deferred refresh to reinitialize the detector
            if (configManager.getLanguages().size() < 2) {
                // Lingua needs at least two languages, so after 200 ticks config is reloaded. A
                // Lingua detector replaces the current one only if the type is lingua and at least
                // two languages are now present; otherwise the detector is left as is.
                getServer().getScheduler().runTaskLater(this, () -> {
                    try {
                        configManager.load();
                        if ("lingua".equalsIgnoreCase(configManager.getDetectorType()) && configManager.getLanguages().size() >= 2) {
                            setLanguageDetector(new LinguaDetector(configManager));
                            log.info("Initialized Lingua detector after LibreTranslate became ready.");
                        }
                    } catch (Throwable t) {
                        // Failures are logged at fine level only, and the existing detector stays
                        // in place.
                        log.fine("Deferred language refresh failed: " + t.getMessage());
                    }
                }, 200L); // ~10s later
            }
        }

        // Build engine
        translationEngine = createEngineFromConfig();

        // If few languages are known yet, reload them shortly and re-create the Lingua detector
        // when more languages were found.
        if (configManager.getLanguages().size() < 3) {
            // This check is independent of the one above, so with a managed LibreTranslate and a
            // single language both tasks run, at 60 and at 200 ticks.
            getServer().getScheduler().runTaskLater(this, () -> {
                try {
                    int before = configManager.getLanguages().size();
                    configManager.load();
                    int after = configManager.getLanguages().size();
                    // Only a growth in language count triggers anything. For example, 1 before and
                    // 4 after recreates Lingua when it is selected, while 2 before and 2 after
                    // does nothing.
                    if (after > before) {
                        if ("lingua".equalsIgnoreCase(configManager.getDetectorType()) && after >= 2) {
                            setLanguageDetector(new LinguaDetector(configManager));
                        }
                        log.info("Post-start languages refresh loaded " + after + " languages.");
                    }
                } catch (Throwable t) {
                    log.fine("Post-start languages refresh failed: " + t.getMessage());
                }
            }, 60L); // ~3s later
        }

        // Initialize translation manager with LRU cache
        LRUCache<String, String> cache = new LRUCache<>(
                configManager.getCacheSize(),
                configManager.getCacheTtlSeconds()
        );
        // The manager keeps its own engine reference, so onDisable reads the engine back through
        // getEngine rather than from the translationEngine field.
        translationManager = new TranslationManager(this, asyncExecutor, translationEngine, cache,
            configManager.getTranslationTimeoutMs(), configManager.isCacheEnabled());

        // Register listeners (single instances)
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new ChatListener(this, configManager, playerLanguageService, translationManager), this);
        pm.registerEvents(new JoinListener(this, configManager, playerLanguageService), this);
        pm.registerEvents(new ClientOptionsListener(this, configManager, playerLanguageService), this);

        // Register packet-level chat interception if enabled
        if (configManager.isPacketInterceptionEnabled()) {
            // packetChatListener stays null when interception is off or ProtocolLib is absent, and
            // onDisable relies on that to skip unregistering.
            if (pm.getPlugin("ProtocolLib") != null) {
                packetChatListener = new PacketChatListener(
                        this, configManager, playerLanguageService, translationManager);
                packetChatListener.register();
                log.info("ProtocolLib detected - packet-level chat interception enabled");
            } else {
                log.warning("packet-interception.enabled=true but ProtocolLib not found - install ProtocolLib to support chat plugins");
            }
        } else {
            log.info("Packet interception disabled - using event-based chat interception only");
        }

        // Register commands
        LanguageCommand langCmd = new LanguageCommand(this, configManager, playerLanguageService, translationManager);
        // The lang command must be declared in the plugin descriptor, because getCommand returns
        // null for unknown commands. One instance handles both execution and tab completion.
        getCommand("lang").setExecutor(langCmd);
        getCommand("lang").setTabCompleter(langCmd);

        log.info("MiroRix enabled. Languages: " + configManager.getLanguages().size() + ", threads: " + configManager.getMaxTranslationThreads());
    }

    @Override
    public void onDisable() {
        // Each step is null-guarded, so disabling works even if onEnable stopped early or a
        // feature was never enabled.
        if (packetChatListener != null) packetChatListener.unregister();
        // The engine in use, which /lang importModel or /lang reload may have replaced.
        if ((translationManager != null ? translationManager.getEngine() : translationEngine) instanceof LocalModelEngineAdapter adapter) {
            // Only a local model engine is shut down here; a LibreTranslate process is stopped
            // through ltProcess below.
            adapter.shutdown();
        }
        if (ltProcess != null) {
            ltProcess.stop();
        }
        if (asyncExecutor != null) asyncExecutor.shutdown();
        if (playerLanguageService != null) playerLanguageService.shutdown();
        log.info("MiroRix disabled.");
    }

    /**
     * Returns Lingua only for detector type lingua, in any case, with at least two languages. A
     * null or other type, or too few languages, gives the heuristic detector.
     */
    private LanguageDetector createDetectorFromConfig() {
        String type = configManager.getDetectorType();
        if (type != null && type.equalsIgnoreCase("lingua")) {
            if (configManager.getLanguages().size() >= 2) {
                return new LinguaDetector(configManager);
            }
            log.warning("Lingua detector selected but fewer than 2 languages are configured; falling back to heuristic detector.");
            return new HeuristicDetector(configManager);
        }
        return new HeuristicDetector(configManager);
    }

    /**
     * Picks one engine by priority: LibreTranslate when either its API or managed mode is on, else
     * a local model when it is enabled with a non-empty command, else the rulebook engine. For
     * example, with LibreTranslate and the local model both enabled, LibreTranslate wins.
     */
    private TranslationEngine createEngineFromConfig() {
        // Prefer LibreTranslate if configured (api-based or managed process)
        if (configManager.isLibreTranslateEnabled() || configManager.isLibreTranslateManagedEnabled()) {
            return new LibreTranslateEngineAdapter(configManager, asyncExecutor, log);
        }
        if (configManager.isLocalModelEnabled() && configManager.getLocalModelCommand() != null && !configManager.getLocalModelCommand().isEmpty()) {
            return new LocalModelEngineAdapter(configManager, asyncExecutor, log);
        }
        return new RulebookEngine(asyncExecutor);
    }

    /**
     * Acts only for sqlite storage with a non-empty file setting. A relative path is resolved
     * against the process working directory before its parent folders are created, and errors are
     * logged as warnings while startup continues.
     */
    private void ensureSqlitePath() {
        if ("sqlite".equalsIgnoreCase(configManager.getStorageType())) {
            String file = configManager.getSqliteFile();
            if (file == null || file.isEmpty()) return;
            try {
                Path p = Path.of(file).toAbsolutePath();
                File parent = p.getParent().toFile();
                if (!parent.exists()) {
                    Files.createDirectories(parent.toPath());
                }
            } catch (Exception e) {
                log.warning("Failed to ensure sqlite path: " + e.getMessage());
            }
        }
    }

    /**
     * Only a yaml type, in any case, gives the YAML store; every other value, including null,
     * falls back to SQLite.
     */
    private PlayerLanguageStore createStoreFromConfig() {
        String type = configManager.getStorageType();
        if ("yaml".equalsIgnoreCase(type)) {
            return new YamlPlayerLanguageStore(this);
        }
        return new SQLitePlayerLanguageStore(configManager, getLogger());
    }

    public ConfigManager getConfigManager() { return configManager; }
    public AsyncExecutor getAsyncExecutor() { return asyncExecutor; }
    public PlayerLanguageService getPlayerLanguageService() { return playerLanguageService; }
    public LanguageDetector getLanguageDetector() { return languageDetector; }
    /**
     * Replaces the detector returned to later getLanguageDetector callers; the deferred startup
     * tasks call this.
     */
    public void setLanguageDetector(LanguageDetector detector) { this.languageDetector = detector; }
    public TranslationManager getTranslationManager() { return translationManager; }
    public LibreTranslateProcessManager getLibreTranslateProcessManager() { return ltProcess; }
    /**
     * Creates the process manager lazily without starting it and returns the same instance on
     * later calls; onDisable stops it if it exists.
     */
    public LibreTranslateProcessManager ensureLibreTranslateProcessManager() {
        if (this.ltProcess == null) {
            this.ltProcess = new LibreTranslateProcessManager(this, configManager);
        }
        return this.ltProcess;
    }
}
