package me.mirorix.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.mirorix.MiroRix;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player languages in players.yml in the plugin's data folder, one "uuid: code" line per player.
 * The whole file is rewritten on each save.
 */
public class YamlPlayerLanguageStore implements PlayerLanguageStore {
    private final MiroRix plugin;
    private final File file;
    private final YamlConfiguration yaml;

    public YamlPlayerLanguageStore(MiroRix plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        // Bukkit answers an empty configuration for a missing or unreadable file, so the first
        // start loads no players.
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public synchronized Map<UUID, String> loadAll() {
        Map<UUID, String> codes = new HashMap<>();
        for (String key : yaml.getKeys(false)) {
            // Only top-level keys are read, each one a player's UUID string.
            codes.put(UUID.fromString(key), yaml.getString(key));
        }
        return codes;
    }

    @Override
    public synchronized void save(Map<UUID, String> codes) {
        // Only the given players change. Everyone else stays in yaml, and the whole file is
        // written out, since it is rewritten on each save.
        codes.forEach((id, code) -> yaml.set(id.toString(), code));
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + file + ": " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Every change is already saved.
    }
}
