package me.mirorix.locale;

import java.util.Objects;

/**
 * A configured language: its code and display name. Two languages with the same code are equal.
 */
public final class Language {
    private final String code;
    private final String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    @Override
    public boolean equals(Object o) {
        // Only the code decides equality, so a Language built with another name still matches the
        // configured one in maps and sets.
        return o instanceof Language other && code.equals(other.code);
    }

    @Override
    public int hashCode() { return Objects.hash(code); }
}
