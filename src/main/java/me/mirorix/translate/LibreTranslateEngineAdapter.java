/*
 * Sends one blocking HTTP request per translation to a LibreTranslate server and returns its
 * translatedText. The client is built once with a 3 second connect timeout. The request timeout,
 * base url, api key and allow-remote setting are read from the config on every call, so changes
 * apply from the next line.
 */
package me.mirorix.translate;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Locale;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import me.mirorix.config.ConfigManager;
import me.mirorix.libs.gson.JsonElement;
import me.mirorix.libs.gson.JsonObject;
import me.mirorix.libs.gson.JsonParser;
import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

/**
 * Translates through a LibreTranslate server's POST /translate. The base-url is read at each call,
 * because the managed process may override it at runtime.
 */
public class LibreTranslateEngineAdapter implements TranslationEngine {
    private final ConfigManager cfg;
    private final HttpClient client;

    public LibreTranslateEngineAdapter(ConfigManager cfg, AsyncExecutor executor, Logger log) {
        this.cfg = cfg;
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3));
        // The trust-all context only applies to https connections.
        if (cfg.isLibreTranslateInsecureTls()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] xcs, String s) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] xcs, String s) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                builder.sslContext(sc);
                log.warning("Using insecure TLS for LibreTranslate; trust-all certificates enabled.");
            } catch (Exception e) {
                log.warning("Failed to init insecure TLS context: " + e.getMessage());
            }
        }
        this.client = builder.build();
    }

    @Override
    public String translate(String sourceText, Language from, Language to) throws Exception {
        String base = cfg.getLibreTranslateBaseUrl();
        String lower = base.toLowerCase(Locale.ROOT);
        // A url counts as local when its text contains one of these three hosts; for any other
        // url, translate throws before sending unless allow-remote is set.
        boolean isLocal = lower.contains("127.0.0.1") || lower.contains("localhost") || lower.contains("0.0.0.0");
        if (!isLocal && !cfg.isLibreTranslateAllowRemote()) {
            throw new IllegalStateException("Refusing remote LibreTranslate base-url " + base + " (allow-remote is false)");
        }

        JsonObject body = new JsonObject();
        body.addProperty("q", sourceText);
        body.addProperty("source", from.getCode());
        body.addProperty("target", to.getCode());
        body.addProperty("format", "text");
        String apiKey = cfg.getLibreTranslateApiKey();
        // A null or blank key is left out of the body rather than sent empty.
        if (apiKey != null && !apiKey.isBlank()) {
            body.addProperty("api_key", apiKey);
        }

        URI uri = URI.create((base.endsWith("/") ? base : base + "/") + "translate");
        // Bounds the whole exchange by the configured translation timeout; when it expires, send
        // throws HttpTimeoutException.
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(cfg.getTranslationTimeoutMs()))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only a 200 whose JSON object holds translatedText succeeds; a body that is not JSON
        // makes the parser throw, and every other case reaches the exception below.
        if (resp.statusCode() == 200) {
            JsonElement answer = JsonParser.parseString(resp.body());
            if (answer.isJsonObject() && answer.getAsJsonObject().has("translatedText")) {
                return answer.getAsJsonObject().get("translatedText").getAsString();
            }
        }
        // A 200 whose object lacks translatedText is also reported here, with status 200.
        throw new IllegalStateException("LibreTranslate translate failed: status " + resp.statusCode());
    }
}
