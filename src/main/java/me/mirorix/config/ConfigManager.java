/*
 * Reads the plugin's YAML configuration into typed fields with defaults and clamped ranges, and
 * builds the table of chat languages from a legacy list, or from a nested static list with name
 * overrides, include/exclude filters and an optional LibreTranslate language fetch. load() must
 * run before the getters return configured values; it rereads the file, pre-reads the
 * LibreTranslate connection settings so the fetch can use them, then fills the remaining sections.
 * The fetch helpers read those same fields and build request URLs through buildLtUrl. A runtime
 * base-URL override, kept apart from the file values, wins in getLibreTranslateBaseUrl and
 * therefore in the fetch too.
 */
package me.mirorix.config;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import me.mirorix.MiroRix;
import me.mirorix.libs.gson.JsonArray;
import me.mirorix.libs.gson.JsonElement;
import me.mirorix.libs.gson.JsonObject;
import me.mirorix.libs.gson.JsonParser;
import me.mirorix.locale.Language;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    private final MiroRix plugin;
    private final Logger log;

    /**
     * Keyed by trimmed, lower-cased code; load() clears and refills this same instance rather than
     * replacing it, so a view from getLanguages shows the latest load.
     */
    private Map<String, Language> languagesByCode = new HashMap<>();
    /**
     * May hold a Language that is absent from languagesByCode when the configured default code is
     * not in the table.
     */
    private Language defaultLanguage;
    private boolean languagesAutoFromLibreTranslate;
    private Set<String> languagesInclude = new HashSet<>();
    private Set<String> languagesExclude = new HashSet<>();
    /**
     * Lower-cased code to display name; filled before the LibreTranslate fetch because the fetch
     * applies these names to the entries it returns.
     */
    private Map<String, String> languagesOverrideNames = new HashMap<>();

    /**
     * Floored in load(): threads to at least 1, the timeout to at least 500 ms.
     */
    private int maxTranslationThreads;
    private int translationTimeoutMs;

    // Cache config
    private boolean cacheEnabled;
    private int cacheSize;
    private int cacheTtlSeconds;

    // Autodetect config
    private boolean autodetectEnabled;
    private int minMessagesBeforeDetect;
    private double autodetectConfidenceThreshold;

    // Client locale config
    private boolean clientLocaleEnabled;
    private boolean clientLocaleAutoAccept;
    private boolean clientLocaleOnChange;

    // Storage & privacy
    private String storageType;
    private String sqliteFile;
    private boolean logMessages;

    // Packet interception
    private boolean packetInterceptionEnabled;
    /**
     * Each entry has String keys; values stay as YAML produced them, so nested maps keep their
     * original key types.
     */
    private List<Map<String, Object>> customChatFormats = new ArrayList<>();

    // Local model integration
    private boolean localModelEnabled;
    /**
     * Empty string rather than null when unset.
     */
    private String localModelCommand;
    private boolean allowRemote;

    // Detector type
    private String detectorType;

    // LibreTranslate
    private boolean libreTranslateEnabled;
    private String libreTranslateBaseUrl;
    private boolean libreTranslateAllowRemote;
    private boolean libreTranslateInsecureTls;
    private String libreTranslateApiKey;

    // Managed LibreTranslate
    private boolean libreTranslateManagedEnabled;
    private String libreTranslateManagedCommand;
    private int libreTranslateManagedPort;
    /**
     * Comma-separated list kept as the raw string read from YAML.
     */
    private String libreTranslateManagedLoadOnly;
    private boolean libreTranslateManagedDownloadModels;
    private String libreTranslateManagedExtraArgs;

    // Managed LibreTranslate watchdog
    private boolean libreTranslateManagedWatchdogEnabled;
    private int libreTranslateManagedWatchdogIntervalSeconds;
    private int libreTranslateManagedWatchdogRestartThreshold;

    // Managed LibreTranslate bootstrap
    private boolean libreTranslateManagedBootstrapEnabled;
    /**
     * Empty string when unset.
     */
    private String libreTranslateManagedBootstrapPython;

    // Runtime overrides (not persisted)
    private volatile String libreTranslateBaseUrlOverride;

    /**
     * Only stores the plugin and its logger; no configuration is read until load().
     */
    public ConfigManager(MiroRix plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Copies a legacy top-level sqlite-file value into storage.sqlite-file when the new key is
     * absent, leaving the old key in place; an existing storage.sqlite-file is never overwritten.
     * It saves only when something changed, and that save is what lets the copy survive, since
     * load() rereads the file from disk.
     */
    public void migrateOldStorage() {
        FileConfiguration cfg = plugin.getConfig();
        boolean changed = false;

        if (cfg.contains("sqlite-file") && !cfg.contains("storage.sqlite-file")) {
            String path = cfg.getString("sqlite-file");
            cfg.set("storage.sqlite-file", path);
            changed = true;
        }

        if (changed) {
            plugin.saveConfig();
        }
    }

    /**
     * Runs on the calling thread and can block on the LibreTranslate fetch. Order matters:
     * connection fields first, then languages, then the remaining sections, which overwrite the
     * pre-read values.
     */
    public void load() {
        plugin.reloadConfig();

        FileConfiguration cfg = plugin.getConfig();

        // Pre-read LibreTranslate settings before languages are loaded.
        // This lets the fetch step use the correct base-url/auth/TLS flags.
        ConfigurationSection ltPre = cfg.getConfigurationSection("libretranslate");
        if (ltPre != null) {
            // An omitted base-url falls back to the same loopback default as the full read below.
            String preBase = ltPre.getString("base-url", "http://127.0.0.1:5000");
            if (preBase != null && !preBase.isBlank()) {
                this.libreTranslateBaseUrl = preBase;
            }
            // The current field value is the fallback, so on a reload a key missing from the file
            // keeps the previous load's value for the fetch; the full read below then resets it to
            // false.
            this.libreTranslateAllowRemote = ltPre.getBoolean("allow-remote", this.libreTranslateAllowRemote);
            this.libreTranslateInsecureTls = ltPre.getBoolean("insecure-tls", this.libreTranslateInsecureTls);
            // Replaced only when present; otherwise the fetch uses the previous key, or null on a
            // first load.
            String preKey = ltPre.getString("api-key", null);
            if (preKey != null) {
                this.libreTranslateApiKey = preKey;
            }
        }

        // Languages (supports legacy top-level list and new nested structure)
        languagesByCode.clear();
        // Clearing all four collections stops codes, filters and overrides from a previous load
        // leaking into this one.
        languagesInclude.clear();
        languagesExclude.clear();
        languagesOverrideNames.clear();

        // A top-level YAML list selects the legacy format, which only takes code/name pairs: no
        // overrides, filters or LibreTranslate merge run on this path.
        boolean legacyList = cfg.isList("languages");
        if (legacyList) {
            List<Map<?, ?>> list = cfg.getMapList("languages");
            for (Map<?, ?> m : list) {
                Object codeObj = m.get("code");
                // A missing code becomes empty and the entry is skipped; otherwise the code is
                // trimmed and lower-cased and a missing name falls back to it, so {code: ' FR '}
                // yields key fr named fr. A repeated code keeps the later entry.
                String code = codeObj == null ? "" : String.valueOf(codeObj).trim().toLowerCase(Locale.ROOT);
                Object nameObj = m.get("name");
                String name = nameObj == null ? code : String.valueOf(nameObj).trim();
                if (!code.isEmpty()) {
                    languagesByCode.put(code, new Language(code, name));
                }
            }
        } else {
            ConfigurationSection langsSec = cfg.getConfigurationSection("languages");
            if (langsSec != null) {
                languagesAutoFromLibreTranslate = langsSec.getBoolean("auto-from-libretranslate", false);
                // Filter codes are lower-cased but not trimmed, so they must match stored keys
                // exactly apart from case.
                languagesInclude.addAll(
                        langsSec.getStringList("include").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());
                languagesExclude.addAll(
                        langsSec.getStringList("exclude").stream().map(s -> s.toLowerCase(Locale.ROOT)).toList());

                // static list
                List<Map<?, ?>> staticList = langsSec.getMapList("static");
                for (Map<?, ?> m : staticList) {
                    Object codeObj = m.get("code");
                    // Same normalisation as the legacy list.
                    String code = codeObj == null ? "" : String.valueOf(codeObj).trim().toLowerCase(Locale.ROOT);
                    Object nameObj = m.get("name");
                    String name = nameObj == null ? code : String.valueOf(nameObj).trim();
                    if (!code.isEmpty()) {
                        languagesByCode.put(code, new Language(code, name));
                    }
                }

                // overrides
                List<Map<?, ?>> overrides = langsSec.getMapList("overrides");
                for (Map<?, ?> m : overrides) {
                    Object codeObj = m.get("code");
                    Object nameObj = m.get("name");
                    // Both code and name are required; an override for a code that never appears
                    // in the table is stored but adds no language.
                    if (codeObj != null && nameObj != null) {
                        String code = String.valueOf(codeObj).trim().toLowerCase(Locale.ROOT);
                        String name = String.valueOf(nameObj).trim();
                        languagesOverrideNames.put(code, name);
                    }
                }

                // Optionally merge from LibreTranslate
                if (languagesAutoFromLibreTranslate) {
                    // Fetched entries replace static entries with the same code. An empty result,
                    // from an error, a remote URL without allow-remote, or an empty list, leaves
                    // the static list untouched.
                    Map<String, Language> fromLt = fetchLanguagesFromLibreTranslateSafely();
                    if (!fromLt.isEmpty()) {
                        languagesByCode.putAll(fromLt);
                        log.info("Loaded " + fromLt.size() + " languages from LibreTranslate /languages");
                    } else {
                        log.warning(
                                "languages.auto-from-libretranslate=true but failed to fetch from LibreTranslate; falling back to static list");
                    }
                }

                // apply override names for codes that already exist
                for (Map.Entry<String, String> e : languagesOverrideNames.entrySet()) {
                    String code = e.getKey();
                    String name = e.getValue();
                    // Only existing codes are renamed, so an override cannot add a language; this
                    // pass also renames static entries, which the fetch never sees.
                    if (languagesByCode.containsKey(code)) {
                        languagesByCode.put(code, new Language(code, name));
                    }
                }

                // include/exclude filters
                if (!languagesInclude.isEmpty()) {
                    // Include runs before exclude, so a code listed in both is dropped. Example:
                    // include [en, fr, de] with exclude [de] leaves en and fr.
                    languagesByCode.keySet().retainAll(languagesInclude);
                }
                if (!languagesExclude.isEmpty()) {
                    for (String ex : languagesExclude) {
                        languagesByCode.remove(ex);
                    }
                }
            }
        }

        // Fallbacks
        if (languagesByCode.size() < 2) {
            // Ensures at least two languages. Example: include [fr] leaves one entry, so en and es
            // are added for three in total; an existing en keeps its configured name.
            languagesByCode.putIfAbsent("en", new Language("en", "English"));
            if (!languagesByCode.containsKey("es")) {
                languagesByCode.put("es", new Language("es", "Espa\u00f1ol"));
            }
        }

        // Default language
        String defCode = cfg.getString("default-language", "en").toLowerCase(Locale.ROOT);
        // An unknown default code is wrapped in a Language named by the code but is not added to
        // the table, so isLanguageSupported can return false for the default.
        defaultLanguage = languagesByCode.getOrDefault(defCode, new Language(defCode, defCode));

        log.info("Languages configured: " + languagesByCode.size() + ", default=" + defaultLanguage.getCode());

        // Runtime settings
        maxTranslationThreads = Math.max(1, cfg.getInt("max-translation-threads", 4));
        translationTimeoutMs = Math.max(500, cfg.getInt("translation-timeout-ms", 3000));

        // Cache
        ConfigurationSection cacheSec = cfg.getConfigurationSection("cache");
        if (cacheSec != null) {
            cacheEnabled = cacheSec.getBoolean("enabled", true);
            // Negative size or TTL is raised to 0; no upper bound is applied.
            cacheSize = Math.max(0, cacheSec.getInt("size", 500));
            cacheTtlSeconds = Math.max(0, cacheSec.getInt("ttl-seconds", 0));
        } else {
            cacheEnabled = true;
            cacheSize = 500;
            cacheTtlSeconds = 0;
        }

        // Detector
        ConfigurationSection det = cfg.getConfigurationSection("detector");
        // An absent section and an absent type both give lingua.
        detectorType = det != null ? det.getString("type", "lingua") : "lingua";

        // Autodetect
        ConfigurationSection ad = cfg.getConfigurationSection("autodetect");
        if (ad != null) {
            autodetectEnabled = ad.getBoolean("enabled", true);
            minMessagesBeforeDetect = Math.max(1, ad.getInt("min-messages-before-detect", 3));
            // Clamped to 0.0..1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            autodetectConfidenceThreshold = Math.min(1.0, Math.max(0.0, ad.getDouble("confidence-threshold", 0.8)));
        } else {
            autodetectEnabled = true;
            minMessagesBeforeDetect = 3;
            autodetectConfidenceThreshold = 0.8;
        }

        // Client locale
        ConfigurationSection cl = cfg.getConfigurationSection("client-locale");
        // A missing section enables all three client-locale flags, the same as a present section
        // with every key missing.
        if (cl != null) {
            clientLocaleEnabled = cl.getBoolean("enabled", true);
            clientLocaleAutoAccept = cl.getBoolean("auto-accept", true);
            clientLocaleOnChange = cl.getBoolean("on-change", true);
        } else {
            clientLocaleEnabled = true;
            clientLocaleAutoAccept = true;
            clientLocaleOnChange = true;
        }

        // Storage
        storageType = cfg.getString("storage.type", "sqlite");
        // Prefers storage.sqlite-file, then the legacy top-level sqlite-file, then the default
        // path, so configs not yet migrated still resolve.
        sqliteFile = cfg.getString("storage.sqlite-file", cfg.getString("sqlite-file", "plugins/MiroRix/languages.db"));

        // Privacy
        logMessages = cfg.getBoolean("privacy.log-messages", false);

        // Packet interception
        ConfigurationSection pi = cfg.getConfigurationSection("packet-interception");
        if (pi != null) {
            packetInterceptionEnabled = pi.getBoolean("enabled", true);
            List<Map<?, ?>> rawList = pi.getMapList("custom-formats");
            // A fresh list per load; a caller holding the previous list keeps the old formats.
            customChatFormats = new ArrayList<>();
            for (Map<?, ?> map : rawList) {
                Map<String, Object> converted = new HashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Keys are turned into strings with String.valueOf, so non-string YAML keys
                    // such as numbers still become usable; values are stored as the same objects.
                    converted.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                customChatFormats.add(converted);
            }
        } else {
            packetInterceptionEnabled = true;
            customChatFormats = new ArrayList<>();
        }

        // Local model
        ConfigurationSection lm = cfg.getConfigurationSection("local-model");
        // Without the section the local model is off with an empty command.
        if (lm != null) {
            localModelEnabled = lm.getBoolean("enabled", false);
            localModelCommand = lm.getString("command", "");
            allowRemote = lm.getBoolean("allow-remote", false);
        } else {
            localModelEnabled = false;
            localModelCommand = "";
            allowRemote = false;
        }

        // LibreTranslate
        ConfigurationSection lt = cfg.getConfigurationSection("libretranslate");
        if (lt != null) {
            libreTranslateEnabled = lt.getBoolean("enabled", false);
            // This full read replaces the pre-read values with explicit false or empty defaults,
            // so after load() a missing key means false or empty.
            libreTranslateBaseUrl = lt.getString("base-url", "http://127.0.0.1:5000");
            libreTranslateAllowRemote = lt.getBoolean("allow-remote", false);
            libreTranslateInsecureTls = lt.getBoolean("insecure-tls", false);
            libreTranslateApiKey = lt.getString("api-key", "");

            // Managed settings
            ConfigurationSection managed = lt.getConfigurationSection("managed");
            if (managed != null) {
                libreTranslateManagedEnabled = managed.getBoolean("enabled", false);
                libreTranslateManagedCommand = managed.getString("command", "");
                // Floored at 1 with no upper bound; 5000 when unset.
                libreTranslateManagedPort = Math.max(1, managed.getInt("port", 5000));
                libreTranslateManagedLoadOnly = managed.getString("load-only", "en,es,fr");
                libreTranslateManagedDownloadModels = managed.getBoolean("download-models", true);
                libreTranslateManagedExtraArgs = managed.getString("extra-args", "");

                // Watchdog settings
                ConfigurationSection wd = managed.getConfigurationSection("watchdog");
                if (wd != null) {
                    libreTranslateManagedWatchdogEnabled = wd.getBoolean("enabled", true);
                    // Interval and restart threshold are both at least 1, so neither can be
                    // configured to zero.
                    libreTranslateManagedWatchdogIntervalSeconds = Math.max(1, wd.getInt("interval-seconds", 15));
                    libreTranslateManagedWatchdogRestartThreshold = Math.max(1, wd.getInt("restart-threshold", 3));
                } else {
                    libreTranslateManagedWatchdogEnabled = true;
                    libreTranslateManagedWatchdogIntervalSeconds = 15;
                    libreTranslateManagedWatchdogRestartThreshold = 3;
                }

                // Bootstrap settings
                ConfigurationSection bs = managed.getConfigurationSection("bootstrap");
                if (bs != null) {
                    libreTranslateManagedBootstrapEnabled = bs.getBoolean("enabled", true);
                    libreTranslateManagedBootstrapPython = bs.getString("python", "");
                } else {
                    libreTranslateManagedBootstrapEnabled = true;
                    libreTranslateManagedBootstrapPython = "";
                }
            } else {
                // Same defaults as a present managed section with every key missing.
                libreTranslateManagedEnabled = false;
                libreTranslateManagedCommand = "";
                libreTranslateManagedPort = 5000;
                libreTranslateManagedLoadOnly = "en,es,fr";
                libreTranslateManagedDownloadModels = true;
                libreTranslateManagedExtraArgs = "";
                libreTranslateManagedWatchdogEnabled = true;
                libreTranslateManagedWatchdogIntervalSeconds = 15;
                libreTranslateManagedWatchdogRestartThreshold = 3;
                libreTranslateManagedBootstrapEnabled = true;
                libreTranslateManagedBootstrapPython = "";
            }
        } else {
            // Without the section LibreTranslate is disabled, yet the base URL still gets the
            // loopback default.
            libreTranslateEnabled = false;
            libreTranslateBaseUrl = "http://127.0.0.1:5000";
            libreTranslateAllowRemote = false;
            libreTranslateInsecureTls = false;
            libreTranslateApiKey = "";

            // Managed defaults
            libreTranslateManagedEnabled = false;
            libreTranslateManagedCommand = "";
            libreTranslateManagedPort = 5000;
            libreTranslateManagedLoadOnly = "en,es,fr";
            libreTranslateManagedDownloadModels = true;
            libreTranslateManagedExtraArgs = "";
            libreTranslateManagedWatchdogEnabled = true;
            libreTranslateManagedWatchdogIntervalSeconds = 15;
            libreTranslateManagedWatchdogRestartThreshold = 3;

            libreTranslateManagedBootstrapEnabled = true;
            libreTranslateManagedBootstrapPython = "";
        }

        // Ensure data folder exists
        File df = plugin.getDataFolder();
        // mkdirs also creates any missing parent directories.
        if (!df.exists()) {
            df.mkdirs();
        }

        log.fine("Config loaded: languages=" + languagesByCode.size());
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * A read-only view of the live map, not a snapshot: it shows later loads and callers cannot
     * modify it.
     */
    public Collection<Language> getLanguages() {
        return Collections.unmodifiableCollection(languagesByCode.values());
    }

    /**
     * Lower-cases with Locale.ROOT to match stored keys but does not trim, so ' en' is not found;
     * a null code throws NullPointerException.
     */
    public boolean isLanguageSupported(String code) {
        return languagesByCode.containsKey(code.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for an unknown code; same normalisation and null rule as isLanguageSupported.
     */
    public Language getLanguageByCode(String code) {
        return languagesByCode.get(code.toLowerCase(Locale.ROOT));
    }

    public int getMaxTranslationThreads() {
        return maxTranslationThreads;
    }

    public int getTranslationTimeoutMs() {
        return translationTimeoutMs;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getCacheTtlSeconds() {
        return cacheTtlSeconds;
    }

    public boolean isAutodetectEnabled() {
        return autodetectEnabled;
    }

    public int getMinMessagesBeforeDetect() {
        return minMessagesBeforeDetect;
    }

    public double getAutodetectConfidenceThreshold() {
        return autodetectConfidenceThreshold;
    }

    public boolean isClientLocaleEnabled() {
        return clientLocaleEnabled;
    }

    public boolean isClientLocaleAutoAccept() {
        return clientLocaleAutoAccept;
    }

    public boolean isClientLocaleOnChange() {
        return clientLocaleOnChange;
    }

    public String getDetectorType() {
        return detectorType;
    }

    public String getStorageType() {
        return storageType;
    }

    public String getSqliteFile() {
        return sqliteFile;
    }

    public boolean isLogMessages() {
        return logMessages;
    }

    public boolean isPacketInterceptionEnabled() {
        return packetInterceptionEnabled;
    }

    /**
     * Returns the list held by this object, which load() replaces on each call.
     */
    public List<Map<String, Object>> getCustomChatFormats() {
        return customChatFormats;
    }

    public boolean isLocalModelEnabled() {
        return localModelEnabled;
    }

    public String getLocalModelCommand() {
        return localModelCommand;
    }

    /**
     * Read from local-model.allow-remote, separate from the LibreTranslate allow-remote flag.
     */
    public boolean isAllowRemote() {
        return allowRemote;
    }

    // LibreTranslate accessors
    public boolean isLibreTranslateEnabled() {
        return libreTranslateEnabled;
    }

    /**
     * The volatile field is read once into a local so the null check and the returned value agree
     * even if another thread changes it in between; a null override falls back to the configured
     * URL.
     */
    public String getLibreTranslateBaseUrl() {
        String override = this.libreTranslateBaseUrlOverride;
        return override != null ? override : libreTranslateBaseUrl;
    }

    public boolean isLibreTranslateAllowRemote() {
        return libreTranslateAllowRemote;
    }

    public boolean isLibreTranslateInsecureTls() {
        return libreTranslateInsecureTls;
    }

    /**
     * Empty after load when unset; buildLtUrl and the fetch treat blank as no key.
     */
    public String getLibreTranslateApiKey() {
        return libreTranslateApiKey;
    }

    // Managed LibreTranslate accessors
    public boolean isLibreTranslateManagedEnabled() {
        return libreTranslateManagedEnabled;
    }

    public String getLibreTranslateManagedCommand() {
        return libreTranslateManagedCommand;
    }

    public int getLibreTranslateManagedPort() {
        return libreTranslateManagedPort;
    }

    public String getLibreTranslateManagedLoadOnly() {
        return libreTranslateManagedLoadOnly;
    }

    public boolean isLibreTranslateManagedDownloadModels() {
        return libreTranslateManagedDownloadModels;
    }

    public String getLibreTranslateManagedExtraArgs() {
        return libreTranslateManagedExtraArgs;
    }

    public boolean isLibreTranslateManagedWatchdogEnabled() {
        return libreTranslateManagedWatchdogEnabled;
    }

    public int getLibreTranslateManagedWatchdogIntervalSeconds() {
        return libreTranslateManagedWatchdogIntervalSeconds;
    }

    public int getLibreTranslateManagedWatchdogRestartThreshold() {
        return libreTranslateManagedWatchdogRestartThreshold;
    }

    // Bootstrap accessors
    public boolean isLibreTranslateManagedBootstrapEnabled() {
        return libreTranslateManagedBootstrapEnabled;
    }

    public String getLibreTranslateManagedBootstrapPython() {
        return libreTranslateManagedBootstrapPython;
    }

    // Allow runtime changes to base URL
    public void setLibreTranslateBaseUrlOverride(String baseUrl) {
        // Not written to the file and not touched by load(), so it keeps taking precedence after a
        // reload until set to null.
        this.libreTranslateBaseUrlOverride = baseUrl;
    }

    /**
     * Turns any exception from the fetch, including network errors, two failed endpoints and JSON
     * parse failures, into a logged warning and an empty map, which load() treats as keeping the
     * static list.
     */
    private Map<String, Language> fetchLanguagesFromLibreTranslateSafely() {
        try {
            return fetchLanguagesFromLibreTranslate();
        } catch (Exception e) {
            log.warning("Failed to fetch LT languages: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Blocking GET returning lower-cased codes mapped to Languages with override names applied.
     * Returns an empty map when no base URL is set, the URL is remote without permission, or the
     * body is not a JSON array; throws when both endpoints fail.
     */
    private Map<String, Language> fetchLanguagesFromLibreTranslate() throws Exception {
        Map<String, Language> map = new HashMap<>();
        String base = getLibreTranslateBaseUrl();
        if (base == null || base.isBlank()) {
            return map;
        }

        // Guard remote unless explicitly allowed
        String lower = base.toLowerCase(Locale.ROOT);
        // A substring test on the lower-cased URL for the three host strings; a base URL naming
        // any other host counts as remote.
        boolean isLocal = lower.contains("127.0.0.1") || lower.contains("localhost") || lower.contains("0.0.0.0");
        if (!isLocal && !isLibreTranslateAllowRemote()) {
            log.warning("Skipping LibreTranslate languages fetch: base-url is remote and allow-remote is false");
            return map;
        }

        // A malformed base URL makes URI.create throw, and the wrapper turns that into an empty
        // result.
        URI uri = URI.create(buildLtUrl(base, "/languages"));

        // The full URI may carry the api key, so only the base is logged
        log.info("Requesting LibreTranslate languages from: " + base);

        // 3 s to connect and 5 s per request bound how long load() can block on each attempt;
        // redirects are followed in every case, including from HTTPS to HTTP.
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .followRedirects(HttpClient.Redirect.ALWAYS);

        // Optional: allow self-signed/invalid HTTPS certs when explicitly enabled
        if (lower.startsWith("https") && isLibreTranslateInsecureTls()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                TrustManager[] trustAll = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] xcs, String s) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] xcs, String s) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };
                // Null key managers mean no client certificate is offered; if setup fails, the
                // warning is logged and the client keeps the default context.
                sc.init(null, trustAll, new SecureRandom());
                builder.sslContext(sc);
                log.warning("Using insecure TLS for LibreTranslate fetch; trust-all certificates enabled.");
            } catch (Exception e) {
                log.warning("Failed to init insecure TLS context: " + e.getMessage());
            }
        }

        HttpClient client = builder.build();
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(5))
                .GET()
                .header("Accept", "application/json");
        // The key goes both in this Bearer header and in the api_key query parameter added by
        // buildLtUrl.
        if (libreTranslateApiKey != null && !libreTranslateApiKey.isBlank()) {
            reqBuilder.header("Authorization", "Bearer " + libreTranslateApiKey);
        }
        HttpResponse<String> resp = client.send(
                reqBuilder.build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );

        String body = resp.body();

        // Any status other than 200, other 2xx codes included, triggers one retry against
        // /v2/languages with the same client and headers.
        if (resp.statusCode() != 200) {
            // Try alternate endpoint: /v2/languages
            log.warning("/languages returned status " + resp.statusCode() + "; trying /v2/languages ...");
            URI uri2 = URI.create(buildLtUrl(base, "/v2/languages"));
            HttpRequest.Builder req2 = HttpRequest.newBuilder(uri2)
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .header("Accept", "application/json");
            if (libreTranslateApiKey != null && !libreTranslateApiKey.isBlank()) {
                req2.header("Authorization", "Bearer " + libreTranslateApiKey);
            }
            resp = client.send(req2.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            body = resp.body();
            if (resp.statusCode() != 200) {
                // The preview is capped at 256 characters so a large error page does not flood the
                // log; the exception is caught by the wrapper.
                int len = body == null ? 0 : Math.min(256, body.length());
                throw new IllegalStateException("LibreTranslate languages fetch failed: status=" + resp.statusCode()
                        + ", body-preview=" + (body == null ? "" : body.substring(0, len)) + ")");
            }
        }

        // The body is from whichever request returned 200, since the retry replaced the first
        // body.
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonArray()) {
            log.warning("LibreTranslate languages response is not a JSON array.");
            return map;
        }
        JsonArray arr = parsed.getAsJsonArray();

        for (JsonElement el : arr) {
            // Non-object elements and entries without a non-blank code are skipped; a missing or
            // blank name falls back to the code.
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            String code = obj.has("code") ? obj.get("code").getAsString() : null;
            String name = obj.has("name") ? obj.get("name").getAsString() : null;
            if (code == null || code.isBlank()) continue;
            code = code.trim().toLowerCase(Locale.ROOT);
            if (name == null || name.isBlank()) name = code;

            // apply override name if present
            String override = languagesOverrideNames.get(code);
            // A blank override keeps the server's name at this step.
            if (override != null && !override.isBlank()) {
                name = override;
            }

            // A duplicate code in the response keeps the later entry.
            map.put(code, new Language(code, name));
        }
        return map;
    }

    private String buildLtUrl(String base, String path) {
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String p = path.startsWith("/") ? path : "/" + path;
        String url = b + p;
        if (libreTranslateApiKey != null && !libreTranslateApiKey.isBlank()) {
            try {
                String sep = url.contains("?") ? "&" : "?";
                url = url + sep + "api_key=" + URLEncoder.encode(libreTranslateApiKey, StandardCharsets.UTF_8);
            } catch (Exception e) {
                // ignore encoding issues; if it fails, request will proceed without key
            }
        }
        return url;
    }

}
