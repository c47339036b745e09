/*
 * Turns one chat line into a map of translations keyed by target language, through the engine and,
 * when enabled, the cache. Each target either takes a cached line or starts an engine call bounded
 * by the timeout, and the calls are then joined into one map. The engine, cache, timeout and cache
 * flag can be swapped by setEngine and reload while requests run, and each request reads them once
 * at its start.
 */
package me.mirorix.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.mirorix.MiroRix;
import me.mirorix.locale.Language;
import me.mirorix.translate.LocalModelEngineAdapter;
import me.mirorix.translate.TranslationEngine;
import me.mirorix.util.AsyncExecutor;
import me.mirorix.util.LRUCache;

/**
 * Translates a chat line into each target language other than the sender's, through the current
 * engine and, when enabled, the cache. A target whose translation fails or times out is left out of
 * the result, so its viewers see the original.
 */
public class TranslationManager {
    private final MiroRix plugin;
    private final AsyncExecutor executor;
    private volatile TranslationEngine engine;
    private volatile LRUCache<String, String> cache;
    private volatile int timeoutMs;
    private volatile boolean cacheEnabled;

    public TranslationManager(MiroRix plugin, AsyncExecutor executor, TranslationEngine engine,
                              LRUCache<String, String> cache, int timeoutMs, boolean cacheEnabled) {
        this.plugin = plugin;
        this.executor = executor;
        this.engine = engine;
        this.cache = cache;
        this.timeoutMs = timeoutMs;
        this.cacheEnabled = cacheEnabled;
    }

    public CompletableFuture<Map<Language, String>> translateForRecipients(String text, Language from, Set<Language> targets) {
        // Copied once so that a reload or engine swap during a request cannot mix an old engine
        // with a new cache within one line.
        TranslationEngine engine = this.engine;
        LRUCache<String, String> cache = this.cache;
        boolean useCache = cacheEnabled;
        Map<Language, CompletableFuture<String>> pending = new HashMap<>();
        for (Language to : targets) {
            if (to.equals(from)) continue;
            // For en to es of "hello" the key is en|es|hello, so the same text gets one entry per
            // language pair.
            String key = from.getCode() + "|" + to.getCode() + "|" + text;
            String cached = useCache ? cache.get(key) : null;
            if (cached != null) {
                pending.put(to, CompletableFuture.completedFuture(cached));
                continue;
            }
            // On failure, including the TimeoutException from orTimeout, the warning is logged and
            // nothing is cached; a null answer is not cached either, and the stored future still
            // fails.
            pending.put(to, engine.translateAsync(text, from, to, executor)
                    .orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .whenComplete((translated, ex) -> {
                        if (ex != null) {
                            plugin.getLogger().warning("Translation " + from.getCode() + "->" + to.getCode() + " failed: " + ex);
                        } else if (useCache && translated != null) {
                            cache.put(key, translated);
                        }
                    }));
        }
        // Failures become null here so that allOf waits for every target instead of failing with
        // the first exception; with no pending targets the result is an empty map.
        CompletableFuture<?>[] all = pending.values().stream()
                .map(f -> f.handle((v, ex) -> v)).toArray(CompletableFuture[]::new);
        return CompletableFuture.allOf(all).thenApply(done -> {
            Map<Language, String> result = new HashMap<>();
            pending.forEach((lang, f) -> {
                // Handled again because the stored future may have failed; join does not block,
                // since allOf has already finished.
                String translated = f.handle((v, ex) -> v).join();
                if (translated != null) result.put(lang, translated);
            });
            return result;
        });
    }

    /** Takes effect from the next request. A replaced local model's process is ended. */
    public void setEngine(TranslationEngine engine) {
        TranslationEngine old = this.engine;
        this.engine = engine;
        // The identity check keeps a second set of the same local adapter from shutting down the
        // engine still in use.
        if (old instanceof LocalModelEngineAdapter adapter && old != engine) adapter.shutdown();
    }

    public TranslationEngine getEngine() {
        return engine;
    }

    public void reload(int timeoutMs, boolean cacheEnabled, LRUCache<String, String> cache) {
        this.timeoutMs = timeoutMs;
        this.cacheEnabled = cacheEnabled;
        // The old cache is not cleared, and requests that already read it still write into it.
        this.cache = cache;
    }

    public void clearCache() {
        cache.clear();
    }
}
