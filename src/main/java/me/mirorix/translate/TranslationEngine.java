/*
 * Contract for a text translator: a blocking translate between two languages, plus a default async
 * variant that runs it on a supplied executor.
 */
package me.mirorix.translate;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

public interface TranslationEngine {
    String translate(String sourceText, Language from, Language to) throws Exception;
    default CompletableFuture<String> translateAsync(String sourceText, Language from, Language to, AsyncExecutor executor) {
        // Fails at once on a null executor, before any work is handed over.
        Objects.requireNonNull(executor, "executor");
        return executor.supplyAsync(() -> translate(sourceText, from, to));
    }
}
