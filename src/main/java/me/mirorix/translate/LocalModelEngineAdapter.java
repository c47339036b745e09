package me.mirorix.translate;

import java.util.logging.Logger;

import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

// SKELETON: replaced by issue 8.
public class LocalModelEngineAdapter implements TranslationEngine {
    public LocalModelEngineAdapter(ConfigManager cfg, AsyncExecutor executor, Logger log) {
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shutdown() {
    }
}
