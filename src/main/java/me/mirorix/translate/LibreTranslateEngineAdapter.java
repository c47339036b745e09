package me.mirorix.translate;

import java.util.logging.Logger;

import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

// SKELETON: replaced by issue 6.
public class LibreTranslateEngineAdapter implements TranslationEngine {
    public LibreTranslateEngineAdapter(ConfigManager cfg, AsyncExecutor executor, Logger log) {
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }
}
