/*
 * Translates each chat message per viewer by attaching a renderer to the chat event at monitor
 * priority, skipping cancelled events. The message is flattened to plain text, and text starting
 * with '!' is left alone. Languages resolve from the stored choice, then the client locale when
 * enabled, then the config default. Recipients are grouped by language, and translations are
 * fetched once per language with a bounded wait. ChatTranslatedEvent may cancel or rewrite them,
 * and the renderer then serves each viewer its language's text or the original.
 */
package me.mirorix.listener;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.mirorix.MiroRix;
import me.mirorix.api.ChatTranslatedEvent;
import me.mirorix.api.PlayerLanguageDetectedEvent;
import me.mirorix.config.ConfigManager;
import me.mirorix.detect.LanguageConfidence;
import me.mirorix.locale.Language;
import me.mirorix.manager.TranslationManager;
import me.mirorix.storage.PlayerLanguageService;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final MiroRix plugin;
    private final ConfigManager cfg;
    private final PlayerLanguageService pls;
    private final TranslationManager manager;

    public ChatListener(MiroRix plugin, ConfigManager cfg, PlayerLanguageService pls, TranslationManager manager) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.pls = pls;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Player sender = e.getPlayer();
        Component originalComponent = e.message();

        String msg = PlainTextComponentSerializer.plainText().serialize(originalComponent);
        // Logged before the null and '!' checks, so debug output includes messages that are later
        // skipped.
        if (cfg.isLogMessages()) {
            plugin.getLogger().info("[ChatDebug] AsyncChatEvent from " + sender.getName() + ": " + msg + " (cancelled=" + e.isCancelled() + ")");
        }
        if (msg == null) return;
        // Do not translate messages that look like commands (start with '!')
        if (msg.startsWith("!")) {
            return;
        }

        if (cfg.isLogMessages()) {
            plugin.getLogger().info("Chat from " + sender.getName() + ": " + msg);
        }

        // Determine sender language
        Language senderLang = pls.getLanguage(sender.getUniqueId()).orElseGet(() ->
            cfg.isClientLocaleEnabled() ? pls.resolveFromLocale(sender.locale()).orElse(cfg.getDefaultLanguage()) : cfg.getDefaultLanguage()
        );

        // If player hasn't set a language, try autodetection.
        if (!pls.hasLanguage(sender.getUniqueId()) && cfg.isAutodetectEnabled() && pls.shouldAttemptDetection(sender.getUniqueId())) {
            // Run detection asynchronously
            plugin.getAsyncExecutor().execute(() -> {
                // Detection runs on the plugin's async executor so chat delivery does not wait on
                // it. The prompt is scheduled onto the main server thread, while
                // PlayerLanguageDetectedEvent is fired directly from the executor thread.
                Optional<LanguageConfidence> res = plugin.getLanguageDetector().detectLanguage(msg);
                res.ifPresent(lc -> {
                    // The threshold is inclusive: with a threshold of 0.7, a confidence of exactly
                    // 0.7 still prompts the player.
                    if (lc.getConfidence() >= cfg.getAutodetectConfidenceThreshold()) {
                        // Notify player on main thread
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Build accept/choose prompt
                            Component line = Component.text("Detected language: " + lc.getLanguage().getName() + " (" + lc.getLanguage().getCode() + ") ", NamedTextColor.YELLOW)
                                    .append(Component.text("[Accept]", NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand("/lang set " + lc.getLanguage().getCode())))
                                    .append(Component.text(" "))
                                    .append(Component.text("[Choose]", NamedTextColor.AQUA).clickEvent(ClickEvent.runCommand("/lang")));
                            sender.sendMessage(line);
                        });
                        // publish event
                        Bukkit.getPluginManager().callEvent(new PlayerLanguageDetectedEvent(sender.getUniqueId(), lc.getLanguage(), lc.getConfidence()));
                    }
                });
            });
        }

        // Build recipient set (from event) and include sender
        Set<Player> recipients = new HashSet<>();
        // Only Player viewers are grouped; other audiences still reach the renderer, which
        // resolves them to the default language.
        for (Audience a : e.viewers()) {
            if (a instanceof Player p) recipients.add(p);
        }
        // The sender is added explicitly so their own language is among the targets even if they
        // are not a viewer.
        recipients.add(sender);

        // Group by language
        Map<Language, List<Player>> groups = groupByLanguage(recipients);
        // One translation covers each distinct language, so ten viewers sharing two languages need
        // only two targets.
        Set<Language> targetLangs = groups.keySet();

        // Request translations from TranslationManager
        Map<Language, String> translations = Collections.emptyMap();
        try {
            // orTimeout fails the future after the configured wait, and exceptionally turns that
            // or any other failure into an empty map. The bounded get also limits the wait, so
            // with 1500 ms the thread blocks about that long at most and then renders the original
            // text.
            translations = manager.translateForRecipients(msg, senderLang, targetLangs)
                    .orTimeout(cfg.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS)
                    .exceptionally(ex -> Collections.emptyMap())
                    .get(cfg.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            // On timeout or failure, translations may remain empty -> fallback to original
        }

        // Notify listeners and allow cancellation
        var translatedEvent = new ChatTranslatedEvent(sender, msg, translations);
        Bukkit.getPluginManager().callEvent(translatedEvent);
        // Returning before the renderer is set leaves the chat event's default rendering in place,
        // so the message is still delivered untranslated.
        if (translatedEvent.isCancelled()) {
            return;
        }

        // Use possibly-updated translations
        final Map<Language, String> finalMap = translatedEvent.getTranslations();

        // Build a renderer that picks translation per viewer
        Map<UUID, Language> cacheLangByPlayer = new HashMap<>();
        // Runs once per viewer, resolving each player's language once per message and caching it
        // by UUID. A viewer whose language has no entry sees the original text, rebuilt as plain
        // white "<name> text" without the original component's formatting.
        ChatRenderer renderer = (source, sourceDisplayName, message, viewer) -> {
            Language target = cfg.getDefaultLanguage();
            if (viewer instanceof Player vp) {
                target = cacheLangByPlayer.computeIfAbsent(vp.getUniqueId(), id -> getEffectiveLanguage(vp));
            }
            String rendered = finalMap.getOrDefault(target, msg);
            return Component.text("<" + source.getName() + "> ", NamedTextColor.WHITE)
                    .append(Component.text(rendered, NamedTextColor.WHITE));
        };

        e.renderer(renderer);
    }

    /**
     * Each player lands in exactly one list, keyed by the same resolution the renderer uses.
     */
    private Map<Language, List<Player>> groupByLanguage(Set<Player> players) {
        return players.stream()
                .collect(Collectors.groupingBy(this::getEffectiveLanguage));
    }

    private String formatChat(Player sender, String message) {
        // Bukkit default-like formatting prefix
        return "<" + sender.getName() + "> " + message;
    }

    private Language getEffectiveLanguage(Player p) {
        return pls.getLanguage(p.getUniqueId()).orElseGet(() -> cfg.isClientLocaleEnabled() ? pls.resolveFromLocale(p.locale()).orElse(cfg.getDefaultLanguage()) : cfg.getDefaultLanguage());
    }
}
