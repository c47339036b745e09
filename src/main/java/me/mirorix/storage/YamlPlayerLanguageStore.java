package me.mirorix.storage;

import me.mirorix.MiroRix;

// SKELETON: replaced by the storage work (issue 4).
public class YamlPlayerLanguageStore implements PlayerLanguageStore {
    public YamlPlayerLanguageStore(MiroRix plugin) {
    }
}
