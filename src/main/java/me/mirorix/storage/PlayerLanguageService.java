package me.mirorix.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;

// SKELETON (in memory): replaced by the storage work (issue 4).
public class PlayerLanguageService {
    private final ConfigManager cfg;
    private final Map<UUID, String> codes = new ConcurrentHashMap<>();

    public PlayerLanguageService(ConfigManager cfg, PlayerLanguageStore store, File dataFolder) {
        this.cfg = cfg;
    }

    public Optional<Language> getLanguage(UUID id) {
        String code = codes.get(id);
        return code == null ? Optional.empty() : Optional.ofNullable(cfg.getLanguageByCode(code));
    }

    public void setLanguage(UUID id, Language lang) { codes.put(id, lang.getCode()); }
    public boolean hasLanguage(UUID id) { return codes.containsKey(id); }
    public Language getDefaultLanguage() { return cfg.getDefaultLanguage(); }

    public Optional<Language> resolveFromLocale(Locale locale) {
        return locale == null ? Optional.empty() : Optional.ofNullable(cfg.getLanguageByCode(locale.getLanguage()));
    }

    public boolean shouldAttemptDetection(UUID id) { return true; }
    public Map<UUID, String> exportAll() { return new HashMap<>(codes); }
    public void importAll(Map<UUID, String> data) { codes.putAll(data); }
    public void shutdown() { }
}
