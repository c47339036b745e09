package me.mirorix.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.mirorix.MiroRix;
import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;
import me.mirorix.storage.PlayerLanguageService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Listens for player client options changes and prompts for language updates
 */
public class ClientOptionsListener implements Listener {

    private final MiroRix plugin;
    private final ConfigManager cfg;
    private final PlayerLanguageService pls;
    /**
     * Locale per player as seen on the last poll; it is filled only by the polling task and
     * entries are never removed.
     */
    private final Map<UUID, String> lastKnownLocales = new HashMap<>();

    public ClientOptionsListener(MiroRix plugin, ConfigManager cfg, PlayerLanguageService pls) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.pls = pls;
        
        // Polling starts only when both client-locale use and change tracking are enabled.
        if (cfg.isClientLocaleEnabled() && cfg.isClientLocaleOnChange()) {
            startLocaleCheckTask();
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        if (!cfg.isClientLocaleEnabled()) return;
        
        Player p = e.getPlayer();
        
        // Check after a short delay to ensure client settings are loaded
        new BukkitRunnable() {
            @Override
            public void run() {
                checkAndHandleLocaleChange(p);
            }
        }.runTaskLater(plugin, 20L); // 1 second delay
    }

    /**
     * Polls every 100 ticks, about five seconds, starting after 100 ticks, on the main thread, which
     * reads players, sends messages and stores the language.
     */
    private void startLocaleCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    UUID id = player.getUniqueId();
                    String currentLocale = player.locale().toString();
                    String lastLocale = lastKnownLocales.get(id);

                    // If the locale has changed, check if we need to prompt
                    if (lastLocale != null && !lastLocale.equals(currentLocale)) {
                        checkAndHandleLocaleChange(player);
                    }

                    // Update stored locale
                    lastKnownLocales.put(id, currentLocale);
                }
            }
        }.runTaskTimer(plugin, 100L, 100L); // Check every 5 seconds
    }

    /**
     * Does nothing when the locale maps to no configured language, or when it equals the stored
     * one, compared case-insensitively by code.
     */
    private void checkAndHandleLocaleChange(Player p) {
        UUID id = p.getUniqueId();
        
        // Get the locale from client settings
        Optional<Language> maybe = pls.resolveFromLocale(p.locale());
        if (maybe.isEmpty()) return;

        Language detected = maybe.get();
        
        // Check if player already has this language set
        Language current = pls.getLanguage(id).orElse(null);
        if (current != null && current.getCode().equalsIgnoreCase(detected.getCode())) {
            return;
        }

        // If player has no language set, or it's different from client lang
        if (!pls.hasLanguage(id)) {
            // With auto-accept on, a player who has no stored language gets the client language
            // saved without being asked.
            if (cfg.isClientLocaleAutoAccept()) {
                pls.setLanguage(id, detected);
                p.sendMessage(Component.text("Set your language to " + detected.getName() + " (" + detected.getCode() + ") based on your client settings.", NamedTextColor.GREEN));
            } else {
                // Send prompt message
                Component prompt = Component.text("Detected your client language: " + detected.getName() + " (" + detected.getCode() + "). ", NamedTextColor.YELLOW)
                    .append(Component.text("[Accept]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/lang set " + detected.getCode())))
                    .append(Component.text(" "))
                    .append(Component.text("[Choose]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/lang")));
                
                p.sendMessage(prompt);
            }
        } else {
            // Player already has a language, but client locale is different
            Component prompt = Component.text("Your client language changed to " + detected.getName() + " (" + detected.getCode() + "). ", NamedTextColor.YELLOW)
                .append(Component.text("[Switch]", NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/lang set " + detected.getCode())))
                .append(Component.text(" "))
                .append(Component.text("[Keep]", NamedTextColor.GRAY)
                    .clickEvent(ClickEvent.runCommand("/lang view")));
            
            p.sendMessage(prompt);
        }
    }
}
