package me.mirorix.detect;

import java.util.Optional;

/**
 * Interface for language detection implementations
 */
public interface LanguageDetector {
    
    /**
     * Detect the language of the given text
     * @param text The text to analyze
     * @return Optional containing the detected language with confidence score, or empty if detection failed
     */
    Optional<LanguageConfidence> detectLanguage(String text);
}
