/*
 * Translates short text between English, Spanish, French, German and Italian using fixed phrase
 * tables and a few sentence templates. A static initializer fills the shared tables once. It
 * builds hand-written English-to-X dictionaries, their inverses, and tables between each pair of
 * non-English languages made by chaining through English, plus regex templates for English to
 * Spanish and French only. translate looks both up by a "from->to" key, rewrites the text with the
 * templates first and then substitutes dictionary phrases longest first, keeping whole-word
 * matches only. Pairs with no tables pass the text through unchanged.
 */
package me.mirorix.translate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

public class RulebookEngine implements TranslationEngine {
    private final AsyncExecutor executor;
    /**
     * Tables keyed "from->to" with lower-case language codes, each mapping a phrase to its
     * translation. Only class initialization writes to it and translate only reads it. It ends up
     * with 20 tables: the four en->X ones, their four inverses and twelve bridged pairs among es,
     * fr, de and it.
     */
    private static final Map<String, Map<String, String>> DICT = new HashMap<>();
    private static final Map<String, Pattern> WORD_BOUNDARY_PATTERNS = new HashMap<>();
    /**
     * Per-pair template lists whose replacements use $1 capture references; only en->es and en->fr
     * have any. Pattern keys compare by identity and a HashMap keeps no fixed order, so the order
     * in which templates are tried is unspecified.
     */
    private static final Map<String, Map<Pattern, String>> REGEX_PATTERNS = new HashMap<>();

    static {
        // Initialize the dictionaries and phrase patterns
        initializeDictionaries();
        initializeRegexPatterns();
    }

    /**
     * Builds the four hand-written English tables, then derives every other table from them, so
     * each forward table must be in DICT before the derivation calls at the end run. Several
     * English keys share a translation (hello and hi both give hola), which matters for the
     * inverse tables built below.
     */
    private static void initializeDictionaries() {
        // English to Spanish
        Map<String, String> en_es = new HashMap<>();
        // Greetings
        en_es.put("hello", "hola");
        en_es.put("hi", "hola");
        en_es.put("hey", "oye");
        en_es.put("good morning", "buenos días");
        en_es.put("good afternoon", "buenas tardes");
        en_es.put("good evening", "buenas tardes");
        en_es.put("good night", "buenas noches");
        en_es.put("goodbye", "adiós");
        en_es.put("bye", "adiós");
        en_es.put("see you later", "hasta luego");
        en_es.put("see you soon", "hasta pronto");
        
        // Common phrases
        en_es.put("thank you", "gracias");
        en_es.put("thanks", "gracias");
        en_es.put("thank you very much", "muchas gracias");
        en_es.put("please", "por favor");
        en_es.put("excuse me", "disculpe");
        en_es.put("sorry", "lo siento");
        en_es.put("you're welcome", "de nada");
        en_es.put("yes", "sí");
        en_es.put("no", "no");
        en_es.put("maybe", "tal vez");
        en_es.put("of course", "por supuesto");
        en_es.put("certainly", "ciertamente");
        en_es.put("absolutely", "absolutamente");
        
        // Questions
        en_es.put("how are you", "cómo estás");
        en_es.put("what is your name", "cómo te llamas");
        en_es.put("where are you from", "de dónde eres");
        en_es.put("how old are you", "cuántos años tienes");
        en_es.put("what time is it", "qué hora es");
        en_es.put("how much does it cost", "cuánto cuesta");
        en_es.put("where is", "dónde está");
        en_es.put("do you speak english", "hablas inglés");
        en_es.put("i don't understand", "no entiendo");
        en_es.put("can you help me", "puedes ayudarme");
        
        // Personal information
        en_es.put("i am", "soy");
        en_es.put("you are", "eres");
        en_es.put("he is", "él es");
        en_es.put("she is", "ella es");
        en_es.put("we are", "somos");
        en_es.put("they are", "son");
        en_es.put("i have", "tengo");
        en_es.put("you have", "tienes");
        en_es.put("i want", "quiero");
        en_es.put("i need", "necesito");
        en_es.put("i like", "me gusta");
        en_es.put("i love", "amo");
        en_es.put("i know", "sé");
        en_es.put("i don't know", "no sé");
        
        // Numbers
        en_es.put("one", "uno");
        en_es.put("two", "dos");
        en_es.put("three", "tres");
        en_es.put("four", "cuatro");
        en_es.put("five", "cinco");
        en_es.put("six", "seis");
        en_es.put("seven", "siete");
        en_es.put("eight", "ocho");
        en_es.put("nine", "nueve");
        en_es.put("ten", "diez");
        
        // Time expressions
        en_es.put("today", "hoy");
        en_es.put("yesterday", "ayer");
        en_es.put("tomorrow", "mañana");
        en_es.put("now", "ahora");
        en_es.put("later", "más tarde");
        en_es.put("always", "siempre");
        en_es.put("never", "nunca");
        
        // Common adjectives
        en_es.put("good", "bueno");
        en_es.put("bad", "malo");
        en_es.put("big", "grande");
        en_es.put("small", "pequeño");
        en_es.put("hot", "caliente");
        en_es.put("cold", "frío");
        en_es.put("beautiful", "hermoso");
        en_es.put("ugly", "feo");
        en_es.put("easy", "fácil");
        en_es.put("difficult", "difícil");
        
        // Registered before the reverse and bridged tables are built from it. Any entry added
        // after they are built never reaches those tables.
        DICT.put("en->es", en_es);

        // English to French
        Map<String, String> en_fr = new HashMap<>();
        // Greetings
        en_fr.put("hello", "bonjour");
        en_fr.put("hi", "salut");
        en_fr.put("hey", "salut");
        en_fr.put("good morning", "bonjour");
        en_fr.put("good afternoon", "bon après-midi");
        en_fr.put("good evening", "bonsoir");
        en_fr.put("good night", "bonne nuit");
        en_fr.put("goodbye", "au revoir");
        en_fr.put("bye", "salut");
        en_fr.put("see you later", "à bientôt");
        en_fr.put("see you soon", "à bientôt");
        
        // Common phrases
        en_fr.put("thank you", "merci");
        en_fr.put("thanks", "merci");
        en_fr.put("thank you very much", "merci beaucoup");
        en_fr.put("please", "s'il vous plaît");
        en_fr.put("excuse me", "excusez-moi");
        en_fr.put("sorry", "désolé");
        en_fr.put("you're welcome", "de rien");
        en_fr.put("yes", "oui");
        en_fr.put("no", "non");
        en_fr.put("maybe", "peut-être");
        en_fr.put("of course", "bien sûr");
        en_fr.put("certainly", "certainement");
        en_fr.put("absolutely", "absolument");
        
        // Questions
        en_fr.put("how are you", "comment allez-vous");
        en_fr.put("what is your name", "comment vous appelez-vous");
        en_fr.put("where are you from", "d'où venez-vous");
        en_fr.put("how old are you", "quel âge avez-vous");
        en_fr.put("what time is it", "quelle heure est-il");
        en_fr.put("how much does it cost", "combien ça coûte");
        en_fr.put("where is", "où est");
        en_fr.put("do you speak english", "parlez-vous anglais");
        en_fr.put("i don't understand", "je ne comprends pas");
        en_fr.put("can you help me", "pouvez-vous m'aider");
        
        // Personal information
        en_fr.put("i am", "je suis");
        en_fr.put("you are", "vous êtes");
        en_fr.put("he is", "il est");
        en_fr.put("she is", "elle est");
        en_fr.put("we are", "nous sommes");
        en_fr.put("they are", "ils sont");
        en_fr.put("i have", "j'ai");
        en_fr.put("you have", "vous avez");
        en_fr.put("i want", "je veux");
        en_fr.put("i need", "j'ai besoin");
        en_fr.put("i like", "j'aime");
        en_fr.put("i love", "j'adore");
        en_fr.put("i know", "je sais");
        en_fr.put("i don't know", "je ne sais pas");
        
        // Numbers
        en_fr.put("one", "un");
        en_fr.put("two", "deux");
        en_fr.put("three", "trois");
        en_fr.put("four", "quatre");
        en_fr.put("five", "cinq");
        en_fr.put("six", "six");
        en_fr.put("seven", "sept");
        en_fr.put("eight", "huit");
        en_fr.put("nine", "neuf");
        en_fr.put("ten", "dix");
        
        // Time expressions
        en_fr.put("today", "aujourd'hui");
        en_fr.put("yesterday", "hier");
        en_fr.put("tomorrow", "demain");
        en_fr.put("now", "maintenant");
        en_fr.put("later", "plus tard");
        en_fr.put("always", "toujours");
        en_fr.put("never", "jamais");
        
        // Common adjectives
        en_fr.put("good", "bon");
        en_fr.put("bad", "mauvais");
        en_fr.put("big", "grand");
        en_fr.put("small", "petit");
        en_fr.put("hot", "chaud");
        en_fr.put("cold", "froid");
        en_fr.put("beautiful", "beau");
        en_fr.put("ugly", "laid");
        en_fr.put("easy", "facile");
        en_fr.put("difficult", "difficile");
        
        DICT.put("en->fr", en_fr);

        // English to German
        Map<String, String> en_de = new HashMap<>();
        en_de.put("hello", "hallo");
        en_de.put("hi", "hallo");
        en_de.put("hey", "hey");
        en_de.put("good morning", "guten Morgen");
        en_de.put("good afternoon", "guten Tag");
        en_de.put("good evening", "guten Abend");
        en_de.put("good night", "gute Nacht");
        en_de.put("goodbye", "auf Wiedersehen");
        en_de.put("bye", "tschüss");
        en_de.put("see you later", "bis später");
        en_de.put("thank you", "danke");
        en_de.put("thanks", "danke");
        en_de.put("thank you very much", "vielen Dank");
        en_de.put("please", "bitte");
        en_de.put("excuse me", "entschuldigen Sie");
        en_de.put("sorry", "es tut mir leid");
        en_de.put("you're welcome", "bitte schön");
        en_de.put("yes", "ja");
        en_de.put("no", "nein");
        en_de.put("maybe", "vielleicht");
        en_de.put("of course", "natürlich");
        en_de.put("certainly", "sicherlich");
        // German has no numbers, time words, questions or adjectives, so en->de and every bridged
        // table into de lack them too.
        DICT.put("en->de", en_de);

        // English to Italian
        Map<String, String> en_it = new HashMap<>();
        // The smallest table; a bridged table into Italian can only hold phrases whose English
        // form is one of these keys.
        en_it.put("hello", "ciao");
        en_it.put("hi", "ciao");
        en_it.put("good morning", "buongiorno");
        en_it.put("good evening", "buonasera");
        en_it.put("good night", "buonanotte");
        en_it.put("goodbye", "arrivederci");
        en_it.put("thank you", "grazie");
        en_it.put("thanks", "grazie");
        en_it.put("please", "per favore");
        en_it.put("excuse me", "scusi");
        en_it.put("sorry", "mi dispiace");
        en_it.put("you're welcome", "prego");
        en_it.put("yes", "sì");
        en_it.put("no", "no");
        en_it.put("maybe", "forse");
        DICT.put("en->it", en_it);

        // Create reverse mappings and cross-language mappings
        createReverseMappings("en", "es");
        createReverseMappings("en", "fr");
        createReverseMappings("en", "de");
        createReverseMappings("en", "it");
        
        // Create cross-language mappings (via English as bridge)
        createCrossLanguageMappings();
    }

    /**
     * Inverts the forward table so the translated phrase becomes the key. Where two English
     * phrases share a translation, such as hello and hi for hola, only one survives, and which one
     * depends on HashMap iteration order. A missing forward table leaves the reverse key absent.
     */
    private static void createReverseMappings(String lang1, String lang2) {
        String forwardKey = lang1 + "->" + lang2;
        String reverseKey = lang2 + "->" + lang1;
        
        Map<String, String> forwardDict = DICT.get(forwardKey);
        if (forwardDict != null) {
            Map<String, String> reverseDict = new HashMap<>();
            for (Map.Entry<String, String> entry : forwardDict.entrySet()) {
                reverseDict.put(entry.getValue(), entry.getKey());
            }
            DICT.put(reverseKey, reverseDict);
        }
    }

    private static void createCrossLanguageMappings() {
        // Create mappings between non-English languages via English as bridge
        String[] languages = {"es", "fr", "de", "it"};
        
        // Covers all 12 ordered pairs of distinct non-English codes. Every one gets a table,
        // because each X->en inverse and each en->X table exist by this point.
        for (String lang1 : languages) {
            for (String lang2 : languages) {
                if (!lang1.equals(lang2)) {
                    createViaBridgeMapping(lang1, lang2, "en");
                }
            }
        }
    }

    /**
     * Chains two tables: a source phrase is looked up in from->bridge, and the English phrase
     * found there is looked up in bridge->to. Example: es->de takes buenos días to good morning,
     * then to guten Morgen. Any table already stored under the pair's key is replaced.
     */
    private static void createViaBridgeMapping(String from, String to, String bridge) {
        String fromToBridge = from + "->" + bridge;
        String bridgeToTo = bridge + "->" + to;
        
        Map<String, String> fromToBridgeDict = DICT.get(fromToBridge);
        Map<String, String> bridgeToToDict = DICT.get(bridgeToTo);
        
        if (fromToBridgeDict != null && bridgeToToDict != null) {
            Map<String, String> directDict = new HashMap<>();
            
            for (Map.Entry<String, String> entry : fromToBridgeDict.entrySet()) {
                String bridgeWord = entry.getValue();
                String targetWord = bridgeToToDict.get(bridgeWord);
                // Phrases with no second step are dropped from the pair; for es->it, diez leads to
                // ten, which has no Italian entry, so diez stays untranslated.
                if (targetWord != null) {
                    directDict.put(entry.getKey(), targetWord);
                }
            }
            
            DICT.put(from + "->" + to, directDict);
        }
    }

    private static void initializeRegexPatterns() {
        // English to Spanish patterns
        Map<Pattern, String> en_es_patterns = new HashMap<>();
        // \w+ captures only one word, so in "my name is Ana Lopez" only Ana moves into the
        // template and Lopez is left after it as it was.
        en_es_patterns.put(Pattern.compile("\\bmy name is\\s+(\\w+)", Pattern.CASE_INSENSITIVE), "me llamo $1");
        en_es_patterns.put(Pattern.compile("\\bi am (\\d+) years old", Pattern.CASE_INSENSITIVE), "tengo $1 años");
        // The greedy (.+) takes everything to the end of the line into $1 untranslated by the
        // template; the dictionary pass can still change it afterwards.
        en_es_patterns.put(Pattern.compile("\\bi am from (.+)", Pattern.CASE_INSENSITIVE), "soy de $1");
        en_es_patterns.put(Pattern.compile("\\bi live in (.+)", Pattern.CASE_INSENSITIVE), "vivo en $1");
        // Needs a literal question mark; with a greedy capture, $1 runs up to the last ? on the
        // line.
        en_es_patterns.put(Pattern.compile("\\bdo you have (.+)\\?", Pattern.CASE_INSENSITIVE), "¿tienes $1?");
        en_es_patterns.put(Pattern.compile("\\bwhere is the (.+)\\?", Pattern.CASE_INSENSITIVE), "¿dónde está el $1?");
        en_es_patterns.put(Pattern.compile("\\bi would like (.+)", Pattern.CASE_INSENSITIVE), "me gustaría $1");
        REGEX_PATTERNS.put("en->es", en_es_patterns);

        // English to French patterns
        Map<Pattern, String> en_fr_patterns = new HashMap<>();
        en_fr_patterns.put(Pattern.compile("\\bmy name is\\s+(\\w+)", Pattern.CASE_INSENSITIVE), "je m'appelle $1");
        en_fr_patterns.put(Pattern.compile("\\bi am (\\d+) years old", Pattern.CASE_INSENSITIVE), "j'ai $1 ans");
        en_fr_patterns.put(Pattern.compile("\\bi am from (.+)", Pattern.CASE_INSENSITIVE), "je viens de $1");
        en_fr_patterns.put(Pattern.compile("\\bi live in (.+)", Pattern.CASE_INSENSITIVE), "j'habite à $1");
        en_fr_patterns.put(Pattern.compile("\\bdo you have (.+)\\?", Pattern.CASE_INSENSITIVE), "avez-vous $1?");
        en_fr_patterns.put(Pattern.compile("\\bwhere is the (.+)\\?", Pattern.CASE_INSENSITIVE), "où est le $1?");
        en_fr_patterns.put(Pattern.compile("\\bi would like (.+)", Pattern.CASE_INSENSITIVE), "j'aimerais $1");
        REGEX_PATTERNS.put("en->fr", en_fr_patterns);
    }

    public RulebookEngine(AsyncExecutor executor) { 
        this.executor = executor;
    }

    @Override
    public String translate(String sourceText, Language from, Language to) {
        // Codes are compared ignoring case, so en and EN return the input as-is with no lookups.
        if (from.getCode().equalsIgnoreCase(to.getCode())) return sourceText;
        
        // Same key form as DICT and REGEX_PATTERNS: EN and Es give en->es.
        String key = from.getCode().toLowerCase(Locale.ROOT) + "->" + to.getCode().toLowerCase(Locale.ROOT);
        String result = applyRegexPatterns(sourceText, key);
        
        Map<String, String> dict = DICT.get(key);
        // Unknown pairs skip this step, so the text leaves as the template pass made it.
        if (dict != null) {
            result = replaceByDict(dict, result);
        }
        
        // Hands back the caller's own String instance when no substitution changed anything.
        return result.equals(sourceText) ? sourceText : result;
    }

    @Override
    public CompletableFuture<String> translateAsync(String sourceText, Language from, Language to, AsyncExecutor executor) {
        // Uses the executor passed in, through the interface default, which calls translate on it.
        return TranslationEngine.super.translateAsync(sourceText, from, to, executor);
    }

    /**
     * Each template is applied to the output of the one before, so a later template can match text
     * an earlier one produced. find() is only a test; replaceAll resets the matcher and rewrites
     * every match from the start.
     */
    private String applyRegexPatterns(String text, String key) {
        Map<Pattern, String> patterns = REGEX_PATTERNS.get(key);
        if (patterns == null) return text;
        
        String result = text;
        for (Map.Entry<Pattern, String> entry : patterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(result);
            if (matcher.find()) {
                result = matcher.replaceAll(entry.getValue());
            }
        }
        return result;
    }

    /**
     * Example for en->es: in "Thank you very much" the 19-character key is replaced first, giving
     * "muchas gracias", before the 9-character thank you could leave "gracias very much". Keys of
     * equal length come in HashMap order. Replaced text stays in the string, so a shorter key
     * later in the list can still match inside an earlier replacement.
     */
    private String replaceByDict(Map<String, String> dict, String text) {
        String result = text;
        
        // Sort dictionary by key length (longest first) for better matching
        List<Map.Entry<String, String>> sortedEntries = dict.entrySet().stream()
            .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
            .collect(Collectors.toList());
        
        for (Map.Entry<String, String> entry : sortedEntries) {
            String searchKey = entry.getKey();
            String replacement = entry.getValue();
            
            // First try a case-insensitive match with word boundaries
            result = replaceWithWordBoundary(result, searchKey, replacement);
            
            // If nothing changed, fall back to manual boundary matching
            if (result.equals(text)) {
                // text holds the string as it stood before this entry, so equality means the regex
                // pass changed nothing and the character-based boundary check gets a try.
                result = replaceIgnoreCase(result, searchKey, replacement);
            }
            
            // Update text for next iteration if changes were made
            if (!result.equals(text)) {
                // Keeps text in step with result so the comparison above measures only the next
                // entry's effect.
                text = result;
            }
        }
        
        return result;
    }

    /**
     * Wraps the quoted key in \b and matches ignoring case, including non-ASCII letters through
     * UNICODE_CASE. The replacement goes to replaceAll, where $ and backslash would be read as
     * group references and escapes; no table value contains either.
     */
    private String replaceWithWordBoundary(String text, String search, String replacement) {
        // Multi-word phrases also use word boundaries
        if (search.contains(" ")) {
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(search) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            return pattern.matcher(text).replaceAll(replacement);
        } else {
            // For single words, use word boundaries
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(search) + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            return pattern.matcher(text).replaceAll(replacement);
        }
    }

    private static String replaceIgnoreCase(String text, String search, String replacement) {
        // Without this guard an empty key matches at idx with a zero-length span, idx never
        // advances and the loop never ends.
        if (search.isEmpty()) return text;
        int idx = 0; 
        // Positions found in the lower-cased copy are used to index the original text, so each
        // char is lower-cased on its own and the length stays the same.
        String lower = lowerEachChar(text);
        String lowerSearch = lowerEachChar(search);
        StringBuilder sb = new StringBuilder();
        
        while (true) {
            int pos = lower.indexOf(lowerSearch, idx);
            if (pos < 0) { 
                sb.append(text.substring(idx)); 
                break; 
            }
            
            // Check word boundaries manually
            boolean validStart = (pos == 0) || !Character.isLetterOrDigit(text.charAt(pos - 1));
            int endPos = pos + lowerSearch.length();
            boolean validEnd = (endPos >= text.length()) || !Character.isLetterOrDigit(text.charAt(endPos));
            
            if (!validStart || !validEnd) {
                // Skip this match, keep the text up to and including its first character
                sb.append(text, idx, pos + 1);
                idx = pos + 1;
                continue;
            }
            
            // Valid match found
            sb.append(text, idx, pos);
            sb.append(replacement);
            // Scanning resumes after the replaced span of the original text, so this call never
            // searches the replacement itself.
            idx = endPos;
        }
        return sb.toString();
    }

    /**
     * Character.toLowerCase(char) maps one char to one char, unlike String.toLowerCase, which can
     * turn İ into two chars and shift every later index; surrogate chars pass through unchanged.
     */
    private static String lowerEachChar(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
