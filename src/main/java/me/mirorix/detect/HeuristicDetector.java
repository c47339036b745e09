/*
 * Guesses the language of a text by adding points per language code and returning the top
 * configured language with a confidence. Points come in stages: a non-Latin script adds 10, an
 * accent set adds 3, each common-word token adds 2, and each suffix match adds 1. On top of these,
 * en, es, fr and de also get a letter-frequency score. Only codes from the configured language
 * list become candidates, so points for any other code are dropped. Confidence combines the
 * winner's share of all points with its lead over second place. Blank text, an all-zero result or
 * confidence under 0.1 yields empty.
 */
package me.mirorix.detect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import me.mirorix.config.ConfigManager;
import me.mirorix.locale.Language;

/**
 * Enhanced heuristic language detector using both rule-based and statistical approaches
 */
public class HeuristicDetector implements LanguageDetector {
    /**
     * Supplies the configured languages. The list is read twice per call, once to seed every code
     * at zero and once to build the candidates, and only its codes can ever be returned.
     */
    private final ConfigManager cfg;
    
    // Language-specific common words (lists may repeat entries, so copy into a set)
    private static final Set<String> ES_COMMON = Set.copyOf(List.of(
        "hola", "gracias", "por", "favor", "buenos", "buenas", "noches", "días", "adios", "adiós",
        "si", "sí", "no", "de", "la", "el", "y", "que", "como", "cómo", "cuando", "cuándo",
        "un", "una", "los", "las", "del", "al", "con", "en", "para", "por", "sin", "sobre",
        "yo", "tú", "él", "ella", "nosotros", "ustedes", "ellos", "ellas", "me", "te", "se", "nos",
        "es", "está", "son", "están", "ser", "estar", "hacer", "tener", "ir", "venir",
        "ver", "saber", "poder", "querer", "deber", "decir", "hablar", "comer", "beber", "vivir",
        "hoy", "ayer", "mañana", "ahora", "después", "antes", "siempre", "nunca", "todo", "nada",
        "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez"
    ));
    
    private static final Set<String> FR_COMMON = Set.copyOf(List.of(
        "bonjour", "bonsoir", "salut", "merci", "s'il", "sil", "vous", "plait", "plaît",
        "oui", "non", "comment", "ça", "ca", "va", "bien", "mal", "très", "beaucoup",
        "le", "la", "les", "un", "une", "des", "du", "de", "avec", "dans", "sur", "pour",
        "par", "sans", "sous", "entre", "pendant", "depuis", "jusqu", "jusque",
        "je", "tu", "il", "elle", "nous", "vous", "ils", "elles", "me", "te", "se", "nous",
        "est", "sont", "être", "avoir", "faire", "aller", "venir", "voir", "savoir", "pouvoir",
        "vouloir", "devoir", "dire", "parler", "manger", "boire", "vivre", "donner", "prendre",
        "aujourd", "hui", "hier", "demain", "maintenant", "après", "avant", "toujours", "jamais",
        "tout", "rien", "quelque", "chose", "temps", "fois", "année", "jour", "heure",
        "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix"
    ));
    
    private static final Set<String> DE_COMMON = Set.copyOf(List.of(
        "hallo", "guten", "tag", "morgen", "abend", "nacht", "danke", "bitte", "ja", "nein",
        "wie", "was", "wo", "wann", "warum", "wer", "welche", "welcher", "welches",
        "der", "die", "das", "ein", "eine", "den", "dem", "des", "einen", "einer", "eines",
        "ich", "du", "er", "sie", "es", "wir", "ihr", "sie", "mich", "dich", "sich", "uns", "euch",
        "mit", "ohne", "für", "gegen", "durch", "um", "an", "auf", "in", "zu", "von", "bei",
        "ist", "sind", "war", "waren", "sein", "haben", "werden", "können", "müssen", "sollen",
        "wollen", "dürfen", "mögen", "gehen", "kommen", "machen", "sagen", "sehen", "wissen",
        "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn",
        "heute", "gestern", "morgen", "jetzt", "immer", "nie", "schon", "noch", "auch", "nur"
    ));
    
    private static final Set<String> IT_COMMON = Set.copyOf(List.of(
        "ciao", "buongiorno", "buonasera", "buonanotte", "grazie", "prego", "scusi",
        "sì", "no", "come", "cosa", "dove", "quando", "perché", "chi", "quale", "quanto",
        "il", "la", "lo", "gli", "le", "un", "uno", "una", "del", "della", "dello", "degli", "delle",
        "io", "tu", "lui", "lei", "noi", "voi", "loro", "mi", "ti", "si", "ci", "vi",
        "con", "senza", "per", "da", "in", "su", "di", "a", "tra", "fra", "sotto", "sopra",
        "è", "sono", "essere", "avere", "fare", "andare", "venire", "vedere", "sapere", "potere",
        "volere", "dovere", "dire", "parlare", "mangiare", "bere", "vivere", "dare", "stare",
        "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove", "dieci",
        "oggi", "ieri", "domani", "ora", "adesso", "sempre", "mai", "tutto", "niente", "molto", "poco"
    ));
    
    private static final Set<String> PT_COMMON = Set.copyOf(List.of(
        "olá", "oi", "bom", "dia", "tarde", "noite", "obrigado", "obrigada", "por", "favor",
        "sim", "não", "como", "que", "onde", "quando", "por", "porque", "quem", "qual",
        "o", "a", "os", "as", "um", "uma", "uns", "umas", "do", "da", "dos", "das", "no", "na",
        "eu", "tu", "você", "ele", "ela", "nós", "vocês", "eles", "elas", "me", "te", "se", "nos",
        "com", "sem", "para", "por", "de", "em", "sobre", "entre", "durante", "desde", "até",
        "é", "são", "estar", "está", "estão", "ser", "ter", "fazer", "ir", "vir", "ver",
        "saber", "poder", "querer", "dever", "dizer", "falar", "comer", "beber", "viver", "dar",
        "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove", "dez",
        "hoje", "ontem", "amanhã", "agora", "sempre", "nunca", "tudo", "nada", "muito", "pouco"
    ));
    
    // Russian common words
    private static final Set<String> RU_COMMON = Set.of(
        "привет", "здравствуй", "здравствуйте", "пока", "до", "свидания", "спасибо", "пожалуйста",
        "да", "нет", "как", "что", "где", "когда", "почему", "кто", "какой", "какая", "какое",
        "я", "ты", "он", "она", "мы", "вы", "они", "меня", "тебя", "его", "её", "нас", "вас", "их",
        "и", "или", "но", "а", "в", "на", "с", "к", "от", "для", "без", "через", "при", "по", "за",
        "это", "этот", "эта", "эти", "тот", "та", "те", "все", "всё", "один", "одна", "одно",
        "быть", "есть", "был", "была", "было", "были", "буду", "будешь", "будет", "будем", "будете"
    );
    
    // Pattern for special characters and diacritics
    private static final Pattern ES_DIACRITICS = Pattern.compile("[ñáéíóúüÑÁÉÍÓÚÜ]");
    /**
     * The accent classes overlap: é is in the Spanish, French, Italian and Portuguese sets, so a
     * single é adds 3 to all four.
     */
    private static final Pattern FR_DIACRITICS = Pattern.compile("[àâçéèêëîïôùûüÿœÀÂÇÉÈÊËÎÏÔÙÛÜŸŒ]");
    private static final Pattern DE_DIACRITICS = Pattern.compile("[äöüßÄÖÜ]");
    private static final Pattern IT_DIACRITICS = Pattern.compile("[àèéìîíòóùúÀÈÉÌÎÍÒÓÙÚ]");
    private static final Pattern PT_DIACRITICS = Pattern.compile("[ãâáàçêéèíîìõôóòúûùÃÂÁÀÇÊÉÈÍÎÌÕÔÓÒÚÛÙ]");
    
    // Pattern for Cyrillic
    private static final Pattern CYRILLIC_PATTERN = Pattern.compile("[а-яё]+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    
    // Pattern for Arabic
    private static final Pattern ARABIC_PATTERN = Pattern.compile("[\\u0600-\\u06FF\\u0750-\\u077F]+");

    // Pattern for Chinese Characters (CJK Unified Ideographs)
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fff]+");
    
    // Pattern for Japanese (Hiragana and Katakana)
    private static final Pattern JAPANESE_HIRAGANA = Pattern.compile("[\\u3040-\\u309f]+");
    private static final Pattern JAPANESE_KATAKANA = Pattern.compile("[\\u30a0-\\u30ff]+");
    
    // Pattern for Korean
    private static final Pattern KOREAN_PATTERN = Pattern.compile("[\\uac00-\\ud7af]+");
    
    // Common English endings
    private static final Pattern EN_COMMON_ENDINGS = Pattern.compile("(ing|tion|ness|ment|able|ible|ful|less)$");
    
    // Spanish common endings
    private static final Pattern ES_COMMON_ENDINGS = Pattern.compile("(ción|sión|mente|able|ible|ado|ida|ero|era)$");
    
    // French common endings
    private static final Pattern FR_COMMON_ENDINGS = Pattern.compile("(tion|sion|ment|able|ible|eur|euse|ique|age)$");
    
    // German common endings
    private static final Pattern DE_COMMON_ENDINGS = Pattern.compile("(ung|keit|heit|schaft|lich|isch|bar|los)$");
    
    // Italian common endings
    private static final Pattern IT_COMMON_ENDINGS = Pattern.compile("(zione|sione|mente|bile|abile|ario|iero|oso)$");
    
    // Portuguese common endings
    private static final Pattern PT_COMMON_ENDINGS = Pattern.compile("(ção|são|mente|ável|ível|oso|osa|eiro|eira)$");
    
    public HeuristicDetector(ConfigManager cfg) {
        this.cfg = cfg;
    }
    
    @Override
    public Optional<LanguageConfidence> detectLanguage(String text) {
        // Null or blank input returns empty before the configuration is read.
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        
        // Locale.ROOT keeps lowercasing the same under every default locale, so tokens compare
        // consistently against the lowercase word sets.
        String lower = text.toLowerCase(Locale.ROOT);
        // (?U) makes \W Unicode-aware, so accented and Cyrillic words stay whole: "está" is one
        // token and Russian words reach RU_COMMON intact.
        String[] tokens = lower.split("(?U)\\W+");
        
        // Seeding configured codes at 0 lets merge only add. Codes merged later that are not
        // configured, such as "ar" with no Arabic language set up, are never read.
        Map<String, Integer> scores = new HashMap<>();
        for (Language lang : cfg.getLanguages()) {
            scores.put(lang.getCode(), 0);
        }
        
        // Check for non-Latin scripts (high confidence indicators)
        if (CYRILLIC_PATTERN.matcher(text).find()) {
            // Each script check uses find on the original text, so one matching character adds a
            // flat 10 however much of the text is in that script.
            scores.merge("ru", 10, Integer::sum);
        }
        if (ARABIC_PATTERN.matcher(text).find()) {
            scores.merge("ar", 10, Integer::sum);
        }
        if (CHINESE_PATTERN.matcher(text).find()) {
            scores.merge("zh", 10, Integer::sum);
        }
        // Hiragana and katakana share one bonus, so text holding both still gives ja only 10 here.
        if (JAPANESE_HIRAGANA.matcher(text).find() || JAPANESE_KATAKANA.matcher(text).find()) {
            scores.merge("ja", 10, Integer::sum);
        }
        if (KOREAN_PATTERN.matcher(text).find()) {
            scores.merge("ko", 10, Integer::sum);
        }
        
        // Check for language-specific diacritics
        if (ES_DIACRITICS.matcher(text).find()) {
            // Accent bonuses are also added once per text, not per accented character.
            scores.merge("es", 3, Integer::sum);
        }
        if (FR_DIACRITICS.matcher(text).find()) {
            scores.merge("fr", 3, Integer::sum);
        }
        if (DE_DIACRITICS.matcher(text).find()) {
            scores.merge("de", 3, Integer::sum);
        }
        if (IT_DIACRITICS.matcher(text).find()) {
            scores.merge("it", 3, Integer::sum);
        }
        if (PT_DIACRITICS.matcher(text).find()) {
            scores.merge("pt", 3, Integer::sum);
        }
        
        // Word frequency scoring
        for (String token : tokens) {
            // One-letter tokens are skipped, so list entries such as "y", "a", "o" or "я" never
            // score. A token can hit several sets: "la" adds 2 each to es, fr and it.
            if (token.length() < 2) continue;
            
            if (ES_COMMON.contains(token)) scores.merge("es", 2, Integer::sum);
            if (FR_COMMON.contains(token)) scores.merge("fr", 2, Integer::sum);
            if (DE_COMMON.contains(token)) scores.merge("de", 2, Integer::sum);
            if (IT_COMMON.contains(token)) scores.merge("it", 2, Integer::sum);
            if (PT_COMMON.contains(token)) scores.merge("pt", 2, Integer::sum);
            if (RU_COMMON.contains(token)) scores.merge("ru", 2, Integer::sum);
        }
        
        // Word ending patterns
        for (String token : tokens) {
            // Only tokens of four or more characters are checked. Suffixes overlap too: "nation"
            // gives en and fr one point each, and "able" counts for en, es and fr.
            if (token.length() < 4) continue;
            
            if (EN_COMMON_ENDINGS.matcher(token).find()) scores.merge("en", 1, Integer::sum);
            if (ES_COMMON_ENDINGS.matcher(token).find()) scores.merge("es", 1, Integer::sum);
            if (FR_COMMON_ENDINGS.matcher(token).find()) scores.merge("fr", 1, Integer::sum);
            if (DE_COMMON_ENDINGS.matcher(token).find()) scores.merge("de", 1, Integer::sum);
            if (IT_COMMON_ENDINGS.matcher(token).find()) scores.merge("it", 1, Integer::sum);
            if (PT_COMMON_ENDINGS.matcher(token).find()) scores.merge("pt", 1, Integer::sum);
        }
        
        // Character frequency analysis (simplified)
        Map<String, Double> charFreqs = calculateCharacterFrequencies(lower);
        
        // English tends to have high 'e', 't', 'a', 'o' frequencies
        double enCharScore = charFreqs.getOrDefault("e", 0.0) * 2 +
                           charFreqs.getOrDefault("t", 0.0) +
                           charFreqs.getOrDefault("a", 0.0) +
                           charFreqs.getOrDefault("o", 0.0);
        // Frequencies are fractions of all letters, so each weighted sum is small and is scaled by
        // 10 then truncated. For "the cat" (6 letters: t twice, h, e, c, a once each), en gets
        // (2/6 + 2/6 + 1/6) * 10 = 8.33, added as 8.
        scores.merge("en", (int)(enCharScore * 10), Integer::sum);
        
        // Spanish has notable 'a', 'e', 'o' frequencies
        double esCharScore = charFreqs.getOrDefault("a", 0.0) * 2 +
                           charFreqs.getOrDefault("e", 0.0) +
                           charFreqs.getOrDefault("o", 0.0);
        // For the same "the cat", es gets (2/6 + 1/6) * 10 = 5.
        scores.merge("es", (int)(esCharScore * 10), Integer::sum);
        
        // French has high 'e', 'a', 'i' frequencies
        double frCharScore = charFreqs.getOrDefault("e", 0.0) * 1.5 +
                           charFreqs.getOrDefault("a", 0.0) +
                           charFreqs.getOrDefault("i", 0.0);
        // For "the cat", fr gets (0.25 + 1/6) * 10 = 4.17, added as 4, and de below gets 2.
        // Italian and Portuguese get no letter-frequency score, relying on accents, words and
        // endings.
        scores.merge("fr", (int)(frCharScore * 10), Integer::sum);
        
        // German has high 'e', 'n', 'i' frequencies
        double deCharScore = charFreqs.getOrDefault("e", 0.0) * 1.5 +
                           charFreqs.getOrDefault("n", 0.0) +
                           charFreqs.getOrDefault("i", 0.0);
        scores.merge("de", (int)(deCharScore * 10), Integer::sum);
        
        // Convert to language confidence
        List<LanguageScore> candidates = new ArrayList<>();
        // Candidates follow the configured order, which settles ties because the sort below is
        // stable.
        for (Language lang : cfg.getLanguages()) {
            int score = scores.getOrDefault(lang.getCode(), 0);
            
            // Boost English if text looks like Latin
            if ("en".equals(lang.getCode()) && containsLatinScript(text) && score == 0) {
                score = 1; // Give minimal score to English as fallback
            }
            
            candidates.add(new LanguageScore(lang, score));
        }
        
        // Sorts descending by score; equal scores keep their configured order, so the earlier
        // language wins a tie.
        candidates.sort(Comparator.comparingInt((LanguageScore ls) -> ls.score).reversed());
        
        // Reached only when no languages are configured.
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        
        LanguageScore best = candidates.get(0);
        // A top score of 0 means no evidence at all, so nothing is returned rather than whichever
        // language happened to sort first.
        if (best.score <= 0) {
            return Optional.empty();
        }
        
        // Calculate confidence based on score separation
        int totalScore = candidates.stream().mapToInt(ls -> Math.max(0, ls.score)).sum();
        double confidence;
        
        if (candidates.size() > 1) {
            int secondBest = candidates.get(1).score;
            double separation = Math.max(0, best.score - secondBest);
            double baseConfidence = totalScore > 0 ? (double) best.score / totalScore : 0;
            // The winner's share of the total plus up to 0.3 for its lead. With en 8, es 5, fr 4
            // and de 2, the total is 19: 8/19 = 0.421 plus (3/8) * 0.3 = 0.1125 gives 0.53. A sole
            // nonzero leader reaches 1.0.
            confidence = Math.min(1.0, baseConfidence + (separation / Math.max(1, best.score)) * 0.3);
        } else {
            // With one configured language the total equals the top score, so confidence is score
            // / (score + 1): 8 gives 0.89 and 1 gives 0.5.
            confidence = totalScore > 0 ? Math.min(1.0, (double) best.score / (totalScore + 1)) : 0;
        }
        
        // Minimum confidence for heuristic detection
        if (confidence < 0.1) {
            return Optional.empty();
        }
        
        return Optional.of(new LanguageConfidence(best.language, confidence));
    }
    
    /**
     * Counts only ASCII letters, so text made solely of accented or non-Latin letters does not
     * trigger the English fallback.
     */
    private boolean containsLatinScript(String text) {
        return text.chars().anyMatch(c -> 
            (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
        );
    }
    
    /**
     * Counts every char that Character.isLetter accepts, including accented and non-Latin ones,
     * and divides by the letter total, so the values sum to 1. Text with no letters yields an
     * empty map without dividing, and the caller's defaults read it as zeros.
     */
    private Map<String, Double> calculateCharacterFrequencies(String text) {
        Map<String, Integer> counts = new HashMap<>();
        int totalChars = 0;
        
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                counts.merge(String.valueOf(c), 1, Integer::sum);
                totalChars++;
            }
        }
        
        Map<String, Double> frequencies = new HashMap<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            frequencies.put(entry.getKey(), (double) entry.getValue() / totalChars);
        }
        
        return frequencies;
    }
    
    // Helper class for scoring
    private static class LanguageScore {
        /**
         * Pairs a configured language with its summed points for sorting and the confidence step.
         */
        final Language language;
        final int score;
        
        LanguageScore(Language language, int score) {
            this.language = language;
            this.score = score;
        }
    }
}
