/*
 * Maps the configured languages onto the bundled Lingua detector and turns its confidence scores
 * back into configured languages. The constructor limits the detector to languages whose codes
 * resolve through fromIso. detectLanguage picks the highest-scoring language, converts it to a
 * lowercase ISO 639-1 code with isoCodeOf, and looks that code up in the config. A language is
 * reported only if it converts to a code the config also knows.
 */
package me.mirorix.detect;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.mirorix.config.ConfigManager;
import me.mirorix.libs.lingua.api.IsoCode639_1;
import me.mirorix.libs.lingua.api.Language;
import me.mirorix.libs.lingua.api.LanguageDetectorBuilder;

public class LinguaDetector implements LanguageDetector {
    private final ConfigManager cfg;
    private final me.mirorix.libs.lingua.api.LanguageDetector detector;

    public LinguaDetector(ConfigManager cfg) {
        this.cfg = cfg;
        Set<Language> linguaLangs = new HashSet<>();
        // Any failure while reading or converting the configured languages is swallowed, keeping
        // whatever was collected so far.
        try {
            for (me.mirorix.locale.Language pl : cfg.getLanguages()) {
                Language match = fromIso(pl.getCode());
                if (match != null) linguaLangs.add(match);
            }
        } catch (Throwable ignored) {}
        // When no configured language converts, the detector is built over every Lingua language
        // rather than an empty set, and detectLanguage still returns empty for results the config
        // cannot look up.
        if (linguaLangs.isEmpty()) {
            this.detector = LanguageDetectorBuilder.fromLanguages(Language.values()).build();
        } else {
            this.detector = LanguageDetectorBuilder.fromLanguages(linguaLangs.toArray(new Language[0])).build();
        }
    }

    @Override
    public Optional<LanguageConfidence> detectLanguage(String text) {
        if (text == null || text.isBlank()) return Optional.empty();
        Map<Language, Double> map = detector.computeLanguageConfidenceValues(text);
        if (map == null || map.isEmpty()) return Optional.empty();
        // The entry with the highest confidence wins, so {ENGLISH=0.8, GERMAN=0.15} yields English
        // at 0.8.
        Map.Entry<Language, Double> best = map.entrySet().stream()
                .max(Comparator.comparingDouble(Map.Entry::getValue))
                .orElse(null);
        if (best == null) return Optional.empty();
        String code = isoCodeOf(best.getKey());
        if (code == null) return Optional.empty();
        me.mirorix.locale.Language pluginLang = cfg.getLanguageByCode(code);
        if (pluginLang == null) return Optional.empty();
        // Confidence is clamped into 0.0 to 1.0, so 1.2 becomes 1.0 and -0.1 becomes 0.0.
        return Optional.of(new LanguageConfidence(pluginLang, Math.max(0.0, Math.min(1.0, best.getValue()))));
    }

    private static String isoCodeOf(Language l) {
        // The library's ISO 639-1 constant name is preferred, lowercased with the root locale, so
        // a constant named EN gives "en". The name table below is used only when that lookup
        // throws or returns null.
        try {
            IsoCode639_1 iso = l.getIsoCode639_1();
            if (iso != null) return iso.name().toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        String name = l.name().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "english" -> "en";
            case "spanish" -> "es";
            case "french" -> "fr";
            case "german" -> "de";
            case "italian" -> "it";
            case "portuguese" -> "pt";
            case "russian" -> "ru";
            case "chinese" -> "zh";
            case "japanese" -> "ja";
            case "korean" -> "ko";
            case "arabic" -> "ar";
            case "hindi" -> "hi";
            case "turkish" -> "tr";
            case "polish" -> "pl";
            case "dutch" -> "nl";
            case "swedish" -> "sv";
            case "norwegian" -> "no";
            case "finnish" -> "fi";
            case "czech" -> "cs";
            case "greek" -> "el";
            case "hebrew" -> "he";
            case "indonesian" -> "id";
            case "malay" -> "ms";
            case "thai" -> "th";
            case "vietnamese" -> "vi";
            case "romanian" -> "ro";
            case "bulgarian" -> "bg";
            case "croatian" -> "hr";
            case "serbian" -> "sr";
            case "slovak" -> "sk";
            case "slovene", "slovenian" -> "sl";
            case "ukrainian" -> "uk";
            case "welsh" -> "cy";
            case "irish" -> "ga";
            case "estonian" -> "et";
            case "latvian" -> "lv";
            case "lithuanian" -> "lt";
            case "bengali" -> "bn";
            case "urdu" -> "ur";
            case "persian" -> "fa";
            // Names outside the table give null, which makes that language neither reportable nor
            // selectable from config.
            default -> null;
        };
    }

    private static Language fromIso(String code) {
        if (code == null) return null;
        String c = code.toLowerCase(Locale.ROOT);
        // Scans all Lingua languages and returns the first whose derived code equals the
        // lowercased input, so "DE" and "de" both match German.
        for (Language l : Language.values()) {
            String iso = isoCodeOf(l);
            if (iso != null && iso.equals(c)) return l;
        }
        return null;
    }
}
