/*
 * Implements the /lang command family. onCommand routes the first argument to a handler per
 * subcommand: set or view a player's language, reload config and rebuild the detector and
 * translation engine, switch to a local model command, export or import player languages as JSON,
 * clear caches, probe LibreTranslate, and control a managed LibreTranslate process. The handlers
 * share the config manager, the player language service and the translation manager. File and HTTP
 * work runs off the calling thread, and replies are posted back through the Bukkit scheduler.
 * Handlers that change settings call cfg.load() before building anything that reads them.
 */
package me.mirorix.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import me.mirorix.MiroRix;
import me.mirorix.config.ConfigManager;
import me.mirorix.detect.HeuristicDetector;
import me.mirorix.detect.LinguaDetector;
import me.mirorix.libs.gson.Gson;
import me.mirorix.libs.gson.GsonBuilder;
import me.mirorix.locale.Language;
import me.mirorix.manager.TranslationManager;
import me.mirorix.storage.PlayerLanguageService;
import me.mirorix.translate.LibreTranslateEngineAdapter;
import me.mirorix.translate.LocalModelEngineAdapter;
import me.mirorix.translate.RulebookEngine;
import me.mirorix.translate.TranslationEngine;
import me.mirorix.util.LRUCache;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer, so onTabComplete offers the same subcommand names
 * and permission gates that onCommand and sendHelp use.
 */
public class LanguageCommand implements CommandExecutor, TabCompleter {

    private final MiroRix plugin;
    private final ConfigManager cfg;
    private PlayerLanguageService pls;
    private final TranslationManager manager;
    /**
     * One pretty-printing instance is shared by the export and import tasks that run on the async
     * executor, so exported files are indented JSON.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public LanguageCommand(MiroRix plugin, ConfigManager cfg, PlayerLanguageService pls, TranslationManager manager) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.pls = pls;
        this.manager = manager;
    }

    /**
     * Requires mirorix.admin.lt before looking at the action. The action is lowercased, so "START"
     * and "start" behave the same, and a missing or unknown action prints the usage line.
     */
    private void handleLt(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mirorix.admin.lt")) {
            sender.sendMessage("No permission.");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("Usage: /lang lt <start|stop|status>");
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "start" -> {
                // Only start checks the managed setting; stop and status skip that check and act
                // on whatever the plugin's process manager reports.
                if (!cfg.isLibreTranslateManagedEnabled()) {
                    sender.sendMessage("Enable libretranslate.managed.enabled in config.yml first.");
                    return;
                }
                // The boolean only says whether starting was launched or refused. Progress and
                // errors go to the server console, which is why the message points there.
                boolean ok = plugin.ensureLibreTranslateProcessManager().start();
                sender.sendMessage(ok ? "Starting managed LibreTranslate (see console logs)." : "Failed to start managed LibreTranslate. See console.");
            }
            case "stop" -> {
                boolean was = plugin.ensureLibreTranslateProcessManager().stop();
                sender.sendMessage(was ? "Stopped managed LibreTranslate." : "Managed LibreTranslate was not running.");
            }
            case "status" -> {
                boolean running = plugin.ensureLibreTranslateProcessManager().isRunning();
                sender.sendMessage(running ? "Running at " + plugin.getConfigManager().getLibreTranslateBaseUrl() : "Not running.");
            }
            default -> sender.sendMessage("Usage: /lang lt <start|stop|status>");
        }
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text. Both an empty
     * argument list and an unknown subcommand fall back to the help listing.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Matching is case-insensitive, which is why "importModel" as printed in the help still
        // reaches the "importmodel" case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "set" -> handleSet(sender, args);
            case "view" -> handleView(sender, args);
            case "reload" -> handleReload(sender);
            case "importmodel" -> handleImportModel(sender, args);
            case "export" -> handleExport(sender, args);
            case "import" -> handleImport(sender, args);
            case "gc" -> handleGc(sender);
            case "health" -> handleHealth(sender);
            case "lt" -> handleLt(sender, args);
            default -> sendHelp(sender, label);
        }
        return true;
    }

    /**
     * set and view are listed for everyone. Each admin line appears only if the sender has the
     * same permission node its handler checks.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("/" + label + " set <code|client> [player] - Set language (client uses player's current client locale)");
        sender.sendMessage("/" + label + " view [player] - View language");
        if (sender.hasPermission("mirorix.admin.reload")) sender.sendMessage("/" + label + " reload - Reload config");
        if (sender.hasPermission("mirorix.admin.importmodel")) sender.sendMessage("/" + label + " importModel <path> - Register local model command");
        if (sender.hasPermission("mirorix.admin.export")) sender.sendMessage("/" + label + " export [file] - Export player languages to JSON");
        if (sender.hasPermission("mirorix.admin.import")) sender.sendMessage("/" + label + " import < file> - Import player languages from JSON");
        if (sender.hasPermission("mirorix.admin.gc")) sender.sendMessage("/" + label + " gc - Clear caches");
        if (sender.hasPermission("mirorix.admin.health")) sender.sendMessage("/" + label + " health - Check translation backend connectivity");
        if (sender.hasPermission("mirorix.admin.lt")) sender.sendMessage("/" + label + " lt <start|stop|status> - Manage embedded LibreTranslate");
    }

    /**
     * Works in two modes. The word "client" takes the language from the player's client locale via
     * resolveFromLocale; anything else must be a configured language code. For example "/lang set
     * DE Steve" lowercases to "de", checks the code is supported, then needs mirorix.admin.set and
     * Steve online.
     */
    private void handleSet(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /lang set <code> [player]");
            return;
        }
        String code = args[1].toLowerCase(Locale.ROOT);
        if ("client".equals(code)) {
            // A third argument means the command is aimed at another player. It requires
            // mirorix.admin.set, and that player must be online and matched by exact name.
            if (args.length >= 3) {
                if (!sender.hasPermission("mirorix.admin.set")) {
                    sender.sendMessage("You do not have permission to set other players' language.");
                    return;
                }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    sender.sendMessage("Player not found or not online.");
                    return;
                }
                // resolveFromLocale returns empty when the locale maps to no configured language;
                // the command then stops and stores nothing.
                Optional<Language> maybe = pls.resolveFromLocale(target.locale());
                if (maybe.isEmpty()) {
                    sender.sendMessage("Could not map the player's client locale to a configured language.");
                    return;
                }
                Language lang = maybe.get();
                pls.setLanguage(target.getUniqueId(), lang);
                sender.sendMessage("Set language for " + target.getName() + " to " + lang.getName() + " (" + lang.getCode() + ") from client locale.");
                target.sendMessage("Your language was set to " + lang.getName() + " (" + lang.getCode() + ") by an admin (from your client settings).");
                return;
            } else {
                // Without a target, only a player can use client mode, because the console has no
                // client locale to read.
                if (sender instanceof Player p) {
                    Optional<Language> maybe = pls.resolveFromLocale(p.locale());
                    if (maybe.isEmpty()) {
                        sender.sendMessage("Could not map your client locale to a configured language.");
                        return;
                    }
                    Language lang = maybe.get();
                    pls.setLanguage(p.getUniqueId(), lang);
                    sender.sendMessage("Your language is now " + lang.getName() + " (" + lang.getCode() + ") (from your client settings)");
                    return;
                } else {
                    sender.sendMessage("Console must specify a player: /lang set client <player>");
                    return;
                }
            }
        }

        // An unsupported code is rejected with the full list of configured codes, so the sender
        // can retry with a valid one.
        if (!cfg.isLanguageSupported(code)) {
            sender.sendMessage("Unknown language code. Available: " + cfg.getLanguages().stream().map(Language::getCode).collect(Collectors.joining(", ")));
            return;
        }
        // Safe to look up directly here because isLanguageSupported already passed for this code.
        Language lang = cfg.getLanguageByCode(code);
        // Same targeting rule as the client branch. Setting your own language needs no permission,
        // but naming any player, even yourself, requires mirorix.admin.set.
        if (args.length >= 3) {
            if (!sender.hasPermission("mirorix.admin.set")) {
                sender.sendMessage("You do not have permission to set other players' language.");
                return;
            }
            Player target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage("Player not found or not online.");
                return;
            }
            pls.setLanguage(target.getUniqueId(), lang);
            sender.sendMessage("Set language for " + target.getName() + " to " + lang.getName() + " (" + lang.getCode() + ")");
            target.sendMessage("Your language was set to " + lang.getName() + " (" + lang.getCode() + ") by an admin.");
        } else {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Console must specify a player: /lang set <code> <player>");
                return;
            }
            pls.setLanguage(p.getUniqueId(), lang);
            sender.sendMessage("Your language is now " + lang.getName() + " (" + lang.getCode() + ")");
        }
    }

    /**
     * Needs no permission, so any sender can view the language of any online player. When nothing
     * is stored, the service's default language is shown.
     */
    private void handleView(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { sender.sendMessage("Player not found or not online."); return; }
            Language lang = pls.getLanguage(target.getUniqueId()).orElse(pls.getDefaultLanguage());
            sender.sendMessage(target.getName() + " language: " + lang.getName() + " (" + lang.getCode() + ")");
        } else {
            if (sender instanceof Player p) {
                Language lang = pls.getLanguage(p.getUniqueId()).orElse(pls.getDefaultLanguage());
                sender.sendMessage("Your language: " + lang.getName() + " (" + lang.getCode() + ")");
            } else {
                sender.sendMessage("Console must specify a player: /lang view <player>");
            }
        }
    }

    /**
     * The order matters. plugin.reloadConfig re-reads config.yml, then cfg.load rebuilds the typed
     * settings from it. Every later step reads those fresh values, so moving cfg.load down would
     * build the engine from stale settings.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("mirorix.admin.reload")) { sender.sendMessage("No permission."); return; }
        plugin.reloadConfig();
        cfg.load();
        if (cfg.isLibreTranslateManagedEnabled()) {
            plugin.ensureLibreTranslateProcessManager().start();
        } else if (plugin.getLibreTranslateProcessManager() != null && plugin.getLibreTranslateProcessManager().isRunning()) {
            plugin.getLibreTranslateProcessManager().stop();
        }
        // Any detector type other than "lingua" (case-insensitive) falls back to the heuristic
        // detector.
        if ("lingua".equalsIgnoreCase(cfg.getDetectorType())) {
            plugin.setLanguageDetector(new LinguaDetector(cfg));
        } else {
            plugin.setLanguageDetector(new HeuristicDetector(cfg));
        }
        TranslationEngine engine;
        // Engines are chosen in priority order: LibreTranslate if enabled or managed, then the
        // local model if enabled with a non-empty command, else the rulebook. For example,
        // LibreTranslate off and local-model enabled with an empty command gives RulebookEngine.
        if (cfg.isLibreTranslateEnabled() || cfg.isLibreTranslateManagedEnabled()) {
            engine = new LibreTranslateEngineAdapter(cfg, plugin.getAsyncExecutor(), plugin.getLogger());
        } else if (cfg.isLocalModelEnabled() && cfg.getLocalModelCommand() != null && !cfg.getLocalModelCommand().isEmpty()) {
            engine = new LocalModelEngineAdapter(cfg, plugin.getAsyncExecutor(), plugin.getLogger());
        } else {
            engine = new RulebookEngine(plugin.getAsyncExecutor());
        }
        manager.setEngine(engine);
        // The manager is given a new LRUCache built from the current size and TTL settings, so
        // cache changes take effect without a restart.
        manager.reload(cfg.getTranslationTimeoutMs(), cfg.isCacheEnabled(), new LRUCache<>(cfg.getCacheSize(), cfg.getCacheTtlSeconds()));
        sender.sendMessage("MiroRix reloaded.");
    }

    /**
     * Writes both keys into the Bukkit config and saves it to disk. It then calls cfg.load so the
     * adapter reads the new command. The path is stored as given.
     */
    private void handleImportModel(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mirorix.admin.importmodel")) { sender.sendMessage("No permission."); return; }
        if (args.length < 2) { sender.sendMessage("Usage: /lang importModel <path>"); return; }
        String path = args[1];
        plugin.getConfig().set("local-model.enabled", true);
        plugin.getConfig().set("local-model.command", path);
        plugin.saveConfig();
        cfg.load();
        TranslationEngine engine = new LocalModelEngineAdapter(cfg, plugin.getAsyncExecutor(), plugin.getLogger());
        // Sets the engine directly instead of using the priority chain in handleReload. If
        // LibreTranslate is enabled, the next reload picks LibreTranslate again.
        manager.setEngine(engine);
        sender.sendMessage("Local model command set. Using LocalModelEngineAdapter.");
    }

    private void handleExport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mirorix.admin.export")) { sender.sendMessage("No permission."); return; }
        // Defaults to players.json in the plugin data folder. A given path is resolved by
        // java.io.File, so a relative path is taken from the server's working directory.
        File outFile = args.length >= 2 ? new File(args[1]) : new File(plugin.getDataFolder(), "players.json");
        plugin.getAsyncExecutor().execute(() -> {
            // The writer opens, and truncates any existing file, before exportAll runs. Any
            // exception from opening, exporting or writing is reported through the catch.
            try (Writer writer = Files.newBufferedWriter(outFile.toPath(), StandardCharsets.UTF_8)) {
                Map<UUID, String> data = pls.exportAll();
                gson.toJson(data, writer);
                // Replies go through runTask so the sender is messaged from the server thread
                // rather than the executor thread.
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("Exported " + data.size() + " players to " + outFile.getAbsolutePath()));
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("Export failed: " + e.getMessage()));
            }
        });
    }

    private void handleImport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("mirorix.admin.import")) { sender.sendMessage("No permission."); return; }
        if (args.length < 2) { sender.sendMessage("Usage: /lang import < file>"); return; }
        File inFile = new File(args[1]);
        // Existence is checked on the calling thread, so a missing file is reported at once
        // without scheduling the read.
        if (!inFile.exists()) { sender.sendMessage("File not found: " + inFile.getAbsolutePath()); return; }
        plugin.getAsyncExecutor().execute(() -> {
            try (BufferedReader br = Files.newBufferedReader(inFile.toPath(), StandardCharsets.UTF_8)) {
                // Parsed as an untyped Map from a JSON object, so each key arrives as a string to
                // be converted to a UUID below.
                Map<String,String> map = gson.fromJson(br, Map.class);
                Map<UUID, String> converted = new HashMap<>();
                for (Map.Entry<String,String> e : map.entrySet()) {
                    // Keys that are not valid UUIDs are dropped silently. For example,
                    // {"abc":"en"} plus one valid UUID entry imports and reports 1.
                    try { converted.put(UUID.fromString(e.getKey()), e.getValue()); } catch (IllegalArgumentException ignored) {}
                }
                pls.importAll(converted);
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("Imported " + converted.size() + " player entries."));
            } catch (Exception ex) {
                Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage("Import failed: " + ex.getMessage()));
            }
        });
    }

    /**
     * Clears the translation manager's cache, then calls System.gc, which only requests a
     * collection that the JVM may ignore.
     */
    private void handleGc(CommandSender sender) {
        if (!sender.hasPermission("mirorix.admin.gc")) { sender.sendMessage("No permission."); return; }
        manager.clearCache();
        System.gc();
        sender.sendMessage("Caches cleared.");
    }

    private void handleHealth(CommandSender sender) {
        if (!sender.hasPermission("mirorix.admin.health")) { sender.sendMessage("No permission."); return; }
        String base = cfg.getLibreTranslateBaseUrl();
        if (!base.contains("127.0.0.1") && !base.toLowerCase(Locale.ROOT).contains("localhost") && !cfg.isLibreTranslateAllowRemote()) {
            sender.sendMessage("LibreTranslate base-url is remote but allow-remote is false.");
            return;
        }
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
            URI uri = URI.create(base.endsWith("/") ? base + "languages" : base + "/languages");
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build();
            // Sent asynchronously with a 3 s connect timeout and a 5 s request timeout, so the
            // command returns at once and the reply arrives later.
            client.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .whenComplete((resp, ex) -> Bukkit.getScheduler().runTask(plugin, () -> {
                        if (ex != null) {
                            sender.sendMessage("Health check failed: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                            return;
                        }
                        if (resp.statusCode() == 200) {
                            sender.sendMessage("LibreTranslate reachable at " + base + " (✓)");
                            // Reports the body length in characters, only as a sign that the
                            // endpoint returned a language list.
                            sender.sendMessage("Languages payload size: " + resp.body().length());
                        } else {
                            sender.sendMessage("LibreTranslate responded with status " + resp.statusCode());
                        }
                    }));
        } catch (Exception e) {
            // Catches failures raised before the request is sent, such as URI.create rejecting a
            // malformed base URL.
            sender.sendMessage("Health check failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // set and view are always offered; admin subcommands are added only with their permission.
        // Both sides are lowercased, so typing "im" still suggests "importModel".
        if (args.length == 1) {
            List<String> subs = new ArrayList<>(List.of("set", "view"));
            if (sender.hasPermission("mirorix.admin.reload")) subs.add("reload");
            if (sender.hasPermission("mirorix.admin.importmodel")) subs.add("importModel");
            if (sender.hasPermission("mirorix.admin.export")) subs.add("export");
            if (sender.hasPermission("mirorix.admin.import")) subs.add("import");
            if (sender.hasPermission("mirorix.admin.gc")) subs.add("gc");
            if (sender.hasPermission("mirorix.admin.health")) subs.add("health");
            if (sender.hasPermission("mirorix.admin.lt")) subs.add("lt");
            return subs.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("set")) {
                List<String> options = new ArrayList<>();
                options.add("client");
                options.addAll(cfg.getLanguages().stream().map(Language::getCode).toList());
                // The typed prefix is lowercased but the codes are compared as configured.
                // "client" is offered alongside them, and the result is sorted.
                return options.stream().filter(c -> c.startsWith(args[1].toLowerCase(Locale.ROOT))).sorted().toList();
            }
            if (sub.equals("lt")) {
                List<String> acts = List.of("start", "stop", "status");
                return acts.stream().filter(a -> a.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
            }
            if (sub.equals("view")) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                        .sorted().toList();
            }
        }
        // The third argument of set suggests online player names whether or not the sender holds
        // mirorix.admin.set, whose check happens only when the command runs.
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .sorted().toList();
        }
        // An empty list suppresses suggestions; returning null would make Bukkit fall back to
        // player names.
        return Collections.emptyList();
    }
}
