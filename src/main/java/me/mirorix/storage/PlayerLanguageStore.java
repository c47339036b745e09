package me.mirorix.storage;

import java.util.Map;
import java.util.UUID;

/**
 * Where the players' chosen language codes are kept between restarts.
 */
public interface PlayerLanguageStore {
    /** Every stored player with their language code. */
    Map<UUID, String> loadAll();

    /** Stores these players' codes, replacing any stored before. */
    void save(Map<UUID, String> codes);

    /**
     * Releases what the store holds. SQLite closes its connection; YAML has nothing left to write.
     */
    void close();
}
