package me.mirorix.translate;

import me.mirorix.MiroRix;
import me.mirorix.config.ConfigManager;

// SKELETON: replaced by issue 7.
public class LibreTranslateProcessManager {
    public LibreTranslateProcessManager(MiroRix plugin, ConfigManager cfg) {
    }

    public boolean start() { return false; }
    public boolean stop() { return false; }
    public boolean isRunning() { return false; }
}
