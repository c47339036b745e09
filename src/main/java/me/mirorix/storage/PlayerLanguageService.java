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

/**
 * The language each player chose. Choices are held in memory, loaded from the store at start and
 * written through to it on every change, since chat reads them for every viewer of every line.
 */
public class PlayerLanguageService {
    private final ConfigManager cfg;
    private final PlayerLanguageStore store;
    private final Map<UUID, String> codes = new ConcurrentHashMap<>();
    // Chat lines seen per player while they have no language, for autodetection.
    private final Map<UUID, Integer> messageCounts = new ConcurrentHashMap<>();

    public PlayerLanguageService(ConfigManager cfg, PlayerLanguageStore store, File dataFolder) {
        this.cfg = cfg;
        this.store = store;
        // The store is read only here; after this the map is the source and the store only
        // receives writes.
        codes.putAll(store.loadAll());
    }

    /** Empty when the player chose nothing, or chose a code that is no longer configured. */
    public Optional<Language> getLanguage(UUID id) {
        String code = codes.get(id);
        // A stored code that is no longer configured is kept, so it applies again if the language
        // returns to the config.
        return code == null ? Optional.empty() : Optional.ofNullable(cfg.getLanguageByCode(code));
    }

    public void setLanguage(UUID id, Language lang) {
        codes.put(id, lang.getCode());
        // Writes only this player's entry, replacing their earlier code in the store.
        store.save(Map.of(id, lang.getCode()));
    }

    public boolean hasLanguage(UUID id) {
        return getLanguage(id).isPresent();
    }

    public Language getDefaultLanguage() {
        return cfg.getDefaultLanguage();
    }

    /** The configured language of the locale's language code, e.g. es for es_ES. */
    public Optional<Language> resolveFromLocale(Locale locale) {
        if (locale == null || locale.getLanguage().isEmpty()) return Optional.empty();
        return Optional.ofNullable(cfg.getLanguageByCode(locale.getLanguage()));
    }

    /** Counts the player's lines; true on every min-messages-before-detect-th line. */
    public boolean shouldAttemptDetection(UUID id) {
        int count = messageCounts.merge(id, 1, Integer::sum);
        return count % cfg.getMinMessagesBeforeDetect() == 0;
    }

    public Map<UUID, String> exportAll() {
        // A copy, so callers cannot change the held choices through it.
        return new HashMap<>(codes);
    }

    public void importAll(Map<UUID, String> data) {
        // Imported codes are laid over existing ones, and players missing from data keep theirs.
        // The whole import goes to the store in one save.
        codes.putAll(data);
        store.save(data);
    }

    public void shutdown() {
        store.close();
    }
}
