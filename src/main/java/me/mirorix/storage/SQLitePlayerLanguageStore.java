package me.mirorix.storage;

import java.util.logging.Logger;

import me.mirorix.config.ConfigManager;

// SKELETON: replaced by the storage work (issue 4).
public class SQLitePlayerLanguageStore implements PlayerLanguageStore {
    public SQLitePlayerLanguageStore(ConfigManager cfg, Logger log) {
    }
}
