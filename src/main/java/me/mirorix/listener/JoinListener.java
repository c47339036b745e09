/*
 * When a player with no stored language joins, the handler either assigns a language from the
 * client locale, prompts the player to accept it, or shows a clickable list of every configured
 * language. PlayerLanguageRequestedEvent is fired whenever a prompt is shown, but not when the
 * locale is applied automatically.
 */
package me.mirorix.listener;

import java.util.Locale;
import java.util.Optional;

import me.mirorix.MiroRix;
import me.mirorix.api.PlayerLanguageRequestedEvent;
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

public class JoinListener implements Listener {

    private final MiroRix plugin;
    private final ConfigManager cfg;
    private final PlayerLanguageService pls;

    public JoinListener(MiroRix plugin, ConfigManager cfg, PlayerLanguageService pls) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.pls = pls;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Players who already have a stored language get no message at all.
        if (!pls.hasLanguage(p.getUniqueId())) {
            // If enabled and player's client provides a locale, prefer that as a suggestion
            if (cfg.isClientLocaleEnabled()) {
                // Any exception while reading or resolving the locale is swallowed, and control
                // drops to the full language list below; an unresolvable locale ends up there too.
                try {
                    Locale locale = p.locale();
                    Optional<Language> maybe = pls.resolveFromLocale(locale);
                    if (maybe.isPresent()) {
                        Language detected = maybe.get();
                        if (cfg.isClientLocaleAutoAccept()) {
                            // Auto-accept stores the language immediately and returns, so no
                            // prompt or event follows.
                            pls.setLanguage(p.getUniqueId(), detected);
                            p.sendMessage(Component.text("Set your language to " + detected.getName() + " (" + detected.getCode() + ") based on your client settings.", NamedTextColor.GREEN));
                            return;
                        } else {
                            // Send an accept/choose prompt
                            Component prompt = Component.text("Detected your client language: " + detected.getName() + " (" + detected.getCode() + "). ", NamedTextColor.YELLOW)
                                .append(Component.text("[Accept]", NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand("/lang set " + detected.getCode())))
                                .append(Component.text(" "))
                                .append(Component.text("[Choose]", NamedTextColor.AQUA).clickEvent(ClickEvent.runCommand("/lang")));
                            p.sendMessage(prompt);
                            // also fire event
                            plugin.getServer().getPluginManager().callEvent(new PlayerLanguageRequestedEvent(p.getUniqueId()));
                            // Returning here keeps the full language list from being sent as well
                            // as the locale prompt.
                            return;
                        }
                    }
                } catch (Throwable ignored) {
                    // On any failure, fall back to the choice prompt
                }
            }

            // Prompt with choices
            Component base = Component.text("Please choose your language: ", NamedTextColor.YELLOW);
            // Build a single-line clickable list
            Component line = base;
            // first suppresses the separator before the first button, so languages A, B and C
            // render as [A] [B] [C] after the heading.
            boolean first = true;
            for (Language lang : cfg.getLanguages()) {
                Component btn = Component.text("[" + lang.getName() + "]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/lang set " + lang.getCode()));
                if (!first) {
                    line = line.append(Component.text(" ", NamedTextColor.GRAY));
                }
                line = line.append(btn);
                first = false;
            }
            // With no configured languages, only the heading is sent.
            p.sendMessage(line);
            // Fire event for custom prompt handling
            plugin.getServer().getPluginManager().callEvent(new PlayerLanguageRequestedEvent(p.getUniqueId()));
        }
    }
}
