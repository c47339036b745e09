/*
 * Holds the language a detector chose and how sure it is, kept within 0.0 to 1.0.
 */
package me.mirorix.detect;

import me.mirorix.locale.Language;

/**
 * Represents a detected language with confidence score
 */
public class LanguageConfidence {
    private final Language language;
    private final double confidence; // 0.0 to 1.0
    
    public LanguageConfidence(Language language, double confidence) {
        this.language = language;
        // Out-of-range inputs are pinned: 1.3 becomes 1.0 and -0.2 becomes 0.0.
        this.confidence = Math.max(0.0, Math.min(1.0, confidence)); // Clamp to [0.0, 1.0]
    }
    
    public Language getLanguage() {
        return language;
    }
    
    public double getConfidence() {
        return confidence;
    }
}
