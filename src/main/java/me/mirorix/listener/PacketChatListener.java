/*
 * Translates the text of outgoing system and disguised chat packets for each receiving player. The
 * constructor builds one ordered list of chat format patterns, with custom patterns from config
 * first and built-ins after, and packet threads then only read that list. For each packet,
 * register's listener flattens the JSON component to plain text and finds the sender and message
 * body with parseChatMessage. It resolves the sender's and receiver's languages and, when they
 * differ, blocks on the translation and writes back a component with the message text replaced.
 * register must be called to start interception, and unregister removes it.
 */
package me.mirorix.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.mirorix.MiroRix;
import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;
import me.mirorix.manager.TranslationManager;
import me.mirorix.storage.PlayerLanguageService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/**
 * ProtocolLib-based chat listener for system messages.
 * Intercepts chat component packets that bypass standard chat events.
 */
public class PacketChatListener {
    private final MiroRix plugin;
    private final ConfigManager cfg;
    private final PlayerLanguageService pls;
    private final TranslationManager manager;
    /**
     * Order matters: parseChatMessage takes the first pattern that matches and yields a valid
     * sender name, so custom patterns take precedence over built-ins.
     */
    private final List<ChatFormatPattern> formatPatterns;

    /**
     * List order decides which format claims a line. Format 5 is placed before Format 2 because
     * "[VIP] Steve: hi" also matches Format 2 with sender "VIP". With Format 5 first, groups give
     * prefix "VIP", sender "Steve", message "hi". Format 4 accepts any "Word: rest" line whose
     * word passes isValidPlayerName.
     */
    private static final List<ChatFormatPattern> BUILT_IN_PATTERNS = Arrays.asList(
        // Format 1: <PlayerName> message
        new ChatFormatPattern(Pattern.compile("^<([^>]+)>\\s+(.+)$"), 1, 2, "<{name}> {message}"),

        // Format 5: [Prefix] PlayerName: message
        new ChatFormatPattern(Pattern.compile("^\\[([^\\]]+)]\\s+([^:]+):\\s+(.+)$"), 2, 3, "[{prefix}] {name}: {message}", 1),

        // Format 2: [PlayerName] message
        new ChatFormatPattern(Pattern.compile("^\\[([^\\]]+)]\\s+(.+)$"), 1, 2, "[{name}] {message}"),

        // Format 3: **PlayerName: message
        new ChatFormatPattern(Pattern.compile("^\\*\\*([^:*]+):\\s*(.+)$"), 1, 2, "**{name}: {message}"),

        // Format 4: PlayerName: message (simple format)
        new ChatFormatPattern(Pattern.compile("^([^:]+):\\s+(.+)$"), 1, 2, "{name}: {message}"),

        // Format 6: PlayerName » message (arrow format)
        new ChatFormatPattern(Pattern.compile("^([^\u00bb]+)\u00bb\\s*(.+)$"), 1, 2, "{name} \u00bb {message}"),

        // Format 7: PlayerName -> message (arrow format)
        new ChatFormatPattern(Pattern.compile("^([^-]+)->\\s*(.+)$"), 1, 2, "{name} -> {message}"),

        // Format 8: PlayerName | message (pipe format)
        new ChatFormatPattern(Pattern.compile("^([^|]+)\\|\\s*(.+)$"), 1, 2, "{name} | {message}")
    );

    /**
     * The pattern list is complete once the constructor returns and is not changed afterwards.
     */
    public PacketChatListener(MiroRix plugin, ConfigManager cfg, PlayerLanguageService pls, TranslationManager manager) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.pls = pls;
        this.manager = manager;
        this.formatPatterns = new ArrayList<>();
        // Loading custom formats before adding the built-ins is what places them at the front of
        // the list.
        loadCustomFormats();
        // Add built-in patterns
        this.formatPatterns.addAll(BUILT_IN_PATTERNS);
        // The custom count is derived as the total minus the built-in count, e.g. 10 loaded with 8
        // built-ins logs 2 custom.
        plugin.getLogger().info("Loaded " + this.formatPatterns.size() + " chat format patterns (" +
                (this.formatPatterns.size() - BUILT_IN_PATTERNS.size()) + " custom, " + BUILT_IN_PATTERNS.size() + " built-in)");
    }

    /**
     * Load custom chat format patterns from config.
     */
    private void loadCustomFormats() {
        // Each entry is a map with the keys regex, name-group, message-group and template, plus an
        // optional prefix-group.
        List<Map<String, Object>> customFormats = cfg.getCustomChatFormats();
        if (customFormats == null || customFormats.isEmpty()) {
            return;
        }

        for (Map<String, Object> formatMap : customFormats) {
            try {
                String regex = (String) formatMap.get("regex");
                Object nameGroupObj = formatMap.get("name-group");
                Object messageGroupObj = formatMap.get("message-group");
                Object prefixGroupObj = formatMap.get("prefix-group");
                String template = (String) formatMap.get("template");

                // Only prefix-group may be absent. An entry missing any other key is skipped with
                // a warning, and the rest still load.
                if (regex == null || nameGroupObj == null || messageGroupObj == null || template == null) {
                    plugin.getLogger().warning("Incomplete custom chat format definition, skipping");
                    continue;
                }

                // Group numbers are cast to Number, so any numeric config value works. A
                // non-numeric value throws ClassCastException, which the catch below turns into a
                // skipped entry.
                int nameGroup = ((Number) nameGroupObj).intValue();
                int messageGroup = ((Number) messageGroupObj).intValue();
                // -1 marks "no prefix group"; parseChatMessage reads a prefix only when the index
                // is above 0.
                int prefixGroup = prefixGroupObj != null ? ((Number) prefixGroupObj).intValue() : -1;

                // An invalid regex throws PatternSyntaxException here. Group numbers are not
                // checked against the regex's group count at load time.
                Pattern pattern = Pattern.compile(regex);
                formatPatterns.add(new ChatFormatPattern(pattern, nameGroup, messageGroup, template, prefixGroup));

                plugin.getLogger().info("Loaded custom chat format: " + regex);
            } catch (Exception e) {
                // A failure affects only this entry; later entries are still processed.
                plugin.getLogger().warning("Failed to load custom chat format: " + e.getMessage());
            }
        }
    }

    public void register() {
        // Runs at HIGHEST priority so it sees the packet after lower-priority listeners have
        // changed it. Only the SYSTEM_CHAT and DISGUISED_CHAT packet types are intercepted.
        ProtocolLibrary.getProtocolManager().addPacketListener(
                new PacketAdapter(plugin, ListenerPriority.HIGHEST, PacketType.Play.Server.SYSTEM_CHAT, PacketType.Play.Server.DISGUISED_CHAT) {
                    @Override
                    public void onPacketSending(PacketEvent event) {
                        // A packet that another listener has already cancelled is left alone.
                        if (event.isCancelled()) {
                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Packet already cancelled");
                            }
                            return;
                        }

                        PacketContainer packet = event.getPacket();
                        Player player = event.getPlayer();
                        if (cfg.isLogMessages()) {
                            plugin.getLogger().info("[PacketDebug] Intercepting " + packet.getType() + " for " + player.getName());
                        }

                        try {
                            // The first chat component field holds the message, and the rewritten
                            // component is later written back to the same index 0.
                            WrappedChatComponent wrappedComponent = packet.getChatComponents().read(0);
                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Wrapped component: " + (wrappedComponent != null ? "present" : "null"));
                            }
                            // A packet without a component or JSON is left untouched, since there
                            // is nothing to deserialize.
                            if (wrappedComponent == null || wrappedComponent.getJson() == null) {
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] No chat component or JSON in packet");
                                }
                                return;
                            }

                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] JSON: " + wrappedComponent.getJson());
                            }
                            // The packet JSON is turned into an Adventure component so it can be
                            // edited later. It is also flattened to plain text, dropping colours
                            // and styling, so the format regexes match on the visible text only.
                            Component adventureComponent = GsonComponentSerializer.gson().deserialize(wrappedComponent.getJson());
                            String plainText = PlainTextComponentSerializer.plainText().serialize(adventureComponent);
                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Plain text: " + plainText);
                            }

                            // Blank text is skipped before pattern matching.
                            if (plainText == null || plainText.trim().isEmpty()) {
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] Plain text is null or empty");
                                }
                                return;
                            }

                            // Parse chat message to extract sender and content
                            ChatMessage parsedMessage = parseChatMessage(plainText);
                            // null means no pattern matched with a valid sender name, so the
                            // packet is treated as a system line and left as is.
                            if (parsedMessage == null) {
                                // Not a chat message (e.g., joined the game, achievement, etc.)
                                // Skip translation for system messages
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] No chat format detected, skipping system message");
                                }
                                return;
                            }

                            // Skip bypassed messages (the message part starting with !)
                            if (parsedMessage.message.startsWith("!")) {
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] Skipping bypass message");
                                }
                                return;
                            }
                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Detected format: " + parsedMessage.detectedFormat +
                                        " | Sender: '" + parsedMessage.senderName + "' | Message: '" + parsedMessage.message + "'");
                            }

                            // Skip if message is empty (nothing to translate)
                            if (parsedMessage.message.isEmpty()) {
                                return;
                            }

                            // Get player's preferred language
                            Language receiverLang = pls.getLanguage(player.getUniqueId()).orElseGet(() ->
                                    cfg.isClientLocaleEnabled() ?
                                            pls.resolveFromLocale(player.locale()).orElse(cfg.getDefaultLanguage()) :
                                            cfg.getDefaultLanguage());

                            // Get sender's language
                            Language senderLang = cfg.getDefaultLanguage();
                            if (parsedMessage.senderName != null) {
                                Player sender = plugin.getServer().getPlayerExact(parsedMessage.senderName);
                                if (sender != null) {
                                    senderLang = pls.getLanguage(sender.getUniqueId()).orElseGet(() ->
                                            cfg.isClientLocaleEnabled() ?
                                                    pls.resolveFromLocale(sender.locale()).orElse(cfg.getDefaultLanguage()) :
                                                    cfg.getDefaultLanguage());
                                }
                            }

                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Receiver lang: " + receiverLang.getCode() +
                                        ", Sender lang: " + senderLang.getCode());
                            }

                            // Equal languages need no translation, so the packet keeps its
                            // original component.
                            if (senderLang.equals(receiverLang)) {
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] Same language, skipping translation");
                                }
                                return;
                            }

                            if (cfg.isLogMessages()) {
                                plugin.getLogger().info("[PacketDebug] Translating from " + senderLang.getCode() + " to " + receiverLang.getCode());
                            }

                            try {
                                // orTimeout fails the future after the configured timeout, and
                                // exceptionally turns any failure into an empty map. The outer
                                // get, using the same timeout, therefore blocks the packet thread
                                // for roughly that long at most. A TimeoutException from get is
                                // caught below.
                                Map<Language, String> translations = manager.translateForRecipients(
                                        parsedMessage.message,
                                        senderLang,
                                        Set.of(receiverLang)
                                ).orTimeout(cfg.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS)
                                        .exceptionally(ex -> Collections.emptyMap())
                                        .get(cfg.getTranslationTimeoutMs(), TimeUnit.MILLISECONDS);

                                // With an empty or incomplete map, the original body is used and
                                // the component is rewritten with unchanged text.
                                String translatedText = translations.getOrDefault(receiverLang, parsedMessage.message);
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().info("[PacketDebug] Translated: " + translatedText);
                                }

                                // Replace only the message content in the component, preserving the prefix/format
                                Component translatedComponent = replaceMessageInComponent(adventureComponent, parsedMessage.message, translatedText);
                                String translatedJson = GsonComponentSerializer.gson().serialize(translatedComponent);
                                packet.getChatComponents().write(0, WrappedChatComponent.fromJson(translatedJson));
                            } catch (Exception e) {
                                if (cfg.isLogMessages()) {
                                    plugin.getLogger().warning("Packet translation failed: " + e.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            if (cfg.isLogMessages()) {
                                plugin.getLogger().warning("Error processing chat packet: " + e.getMessage());
                            }
                        }
                    }
                }
        );
    }

    /**
     * Parses a chat message and extracts sender name and message content.
     * Supports various chat plugin formats using configured patterns.
     *
     * @param plainText The plain text of the chat component
     * @return ChatMessage with parsed components, or null if not a recognized chat format
     */
    private ChatMessage parseChatMessage(String plainText) {
        // Patterns are tried in list order, and matches() requires the whole text to match. If the
        // name group fails validation, the loop moves on to the next pattern instead of giving up.
        // Example: "Player joined: Steve" matches Format 4 with name "Player joined", which is
        // rejected for its space, and no later pattern fits, so the result is null.
        for (ChatFormatPattern formatPattern : formatPatterns) {
            Matcher matcher = formatPattern.pattern.matcher(plainText);
            if (matcher.matches()) {
                String senderName = matcher.group(formatPattern.nameGroup).trim();
                String message = matcher.group(formatPattern.messageGroup).trim();
                // A prefix group of 0 or below yields null, so group 0, the whole match, is never
                // used as a prefix.
                String prefix = formatPattern.prefixGroup > 0 ? matcher.group(formatPattern.prefixGroup).trim() : null;

                // Validate that sender name looks like a player name
                if (isValidPlayerName(senderName)) {
                    // detectedFormat stores the regex source string, which appears in the debug
                    // log.
                    return new ChatMessage(senderName, message, prefix, formatPattern.formatTemplate, formatPattern.pattern.pattern());
                }
            }
        }
        return null; // Not a chat message
    }

    /**
     * Validates if a string could be a valid Minecraft player name.
     * Accepts up to 16 characters, alphanumeric and underscores only.
     */
    private boolean isValidPlayerName(String name) {
        // Length is checked before the regex runs, so names over 16 characters are rejected
        // cheaply. Example: "Steve_01" passes, while "Dr. Who" fails on the space and dot.
        if (name == null || name.isEmpty() || name.length() > 16) {
            return false;
        }
        // Alphanumeric and underscore only, at most 16 chars
        return name.matches("^[a-zA-Z0-9_]+$");
    }

    /**
     * Replaces the message content in a component while preserving the prefix/formatting.
     */
    private Component replaceMessageInComponent(Component component, String originalMessage, String translatedMessage) {
        // Delegates to the recursive replaceInComponent starting at the root.
        return replaceInComponent(component, originalMessage, translatedMessage);
    }

    /**
     * Recursively replaces the original message with the translated message in the component tree.
     */
    private Component replaceInComponent(Component comp, String original, String translated) {
        // Only TextComponent content is examined. Other component kinds, such as translatable
        // ones, keep their own content, but their children are still visited.
        if (comp instanceof TextComponent textComp) {
            String content = textComp.content();
            // Adventure components are immutable, so content(...) returns a new component, and
            // comp is reassigned to carry the change to the child step. A node that merely
            // contains the body has every occurrence replaced. If the body is split across several
            // nodes, no single content contains it and those nodes stay unchanged.
            if (content.equals(original)) {
                comp = textComp.content(translated);
            } else if (content.contains(original)) {
                comp = textComp.content(content.replace(original, translated));
            }
        }

        // Process children
        List<Component> children = comp.children();
        if (!children.isEmpty()) {
            List<Component> newChildren = new ArrayList<>();
            for (Component child : children) {
                newChildren.add(replaceInComponent(child, original, translated));
            }
            // The child list is rebuilt whenever there are children, even if no child changed.
            comp = comp.children(newChildren);
        }

        return comp;
    }

    /**
     * Represents a parsed chat message.
     */
    private static class ChatMessage {
        /**
         * Holds the results of one successful parse; the name and message are already trimmed.
         */
        final String senderName;
        final String message;
        /**
         * Null when the matching pattern has no prefix group.
         */
        final String prefix;
        final String formatTemplate;
        /**
         * The source regex of the pattern that matched.
         */
        final String detectedFormat;

        ChatMessage(String senderName, String message, String prefix, String formatTemplate, String detectedFormat) {
            this.senderName = senderName;
            this.message = message;
            this.prefix = prefix;
            this.formatTemplate = formatTemplate;
            this.detectedFormat = detectedFormat;
        }

        /**
         * Reconstructs the message with the translated content.
         */
        String reconstruct(String translatedMessage) {
            // Placeholders are filled in the order name, message, prefix. Example: template
            // "[{prefix}] {name}: {message}" with prefix "VIP", sender "Steve" and text "hola"
            // gives "[VIP] Steve: hola". A null prefix becomes an empty string.
            return formatTemplate
                    .replace("{name}", senderName)
                    .replace("{message}", translatedMessage)
                    .replace("{prefix}", prefix != null ? prefix : "");
        }
    }

    /**
     * Represents a chat format pattern with capture groups.
     */
    private static class ChatFormatPattern {
        /**
         * Compiled once and reused for every packet.
         */
        final Pattern pattern;
        /**
         * The group numbers index into pattern's capture groups and are applied after trimming.
         */
        final int nameGroup;
        final int messageGroup;
        /**
         * -1 means the pattern has no prefix group.
         */
        final int prefixGroup;
        final String formatTemplate;

        /**
         * Four-argument form for patterns without a prefix, which defaults prefixGroup to -1.
         */
        ChatFormatPattern(Pattern pattern, int nameGroup, int messageGroup, String formatTemplate) {
            this(pattern, nameGroup, messageGroup, formatTemplate, -1);
        }

        ChatFormatPattern(Pattern pattern, int nameGroup, int messageGroup, String formatTemplate, int prefixGroup) {
            this.pattern = pattern;
            this.nameGroup = nameGroup;
            this.messageGroup = messageGroup;
            this.formatTemplate = formatTemplate;
            this.prefixGroup = prefixGroup;
        }
    }

    /**
     * Removes every ProtocolLib listener registered under this plugin, not just the one added by
     * register.
     */
    public void unregister() {
        ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
    }
}
