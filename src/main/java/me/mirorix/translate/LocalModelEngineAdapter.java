package me.mirorix.translate;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import me.mirorix.config.ConfigManager;
import me.mirorix.libs.gson.JsonElement;
import me.mirorix.libs.gson.JsonObject;
import me.mirorix.libs.gson.JsonParser;
import me.mirorix.locale.Language;
import me.mirorix.util.AsyncExecutor;

/**
 * Runs local-model.command as a long-lived child process, started at first use and again after it
 * died. Each request is one JSON line {"text","source","target"} on its standard input, answered
 * by one JSON line {"translatedText"} on its standard output, one request at a time.
 */
public class LocalModelEngineAdapter implements TranslationEngine {
    private final ConfigManager cfg;
    private final Logger log;
    private volatile Process process;
    private BufferedWriter toModel;
    private BufferedReader fromModel;

    public LocalModelEngineAdapter(ConfigManager cfg, AsyncExecutor executor, Logger log) {
        this.cfg = cfg;
        this.log = log;
    }

    @Override
    public synchronized String translate(String sourceText, Language from, Language to) throws Exception {
        // A process that died is replaced before the next request is written.
        if (process == null || !process.isAlive()) {
            start();
        }
        JsonObject req = new JsonObject();
        req.addProperty("text", sourceText);
        req.addProperty("source", from.getCode());
        req.addProperty("target", to.getCode());
        toModel.write(req.toString());
        toModel.newLine();
        toModel.flush();
        // Blocks until the model writes one line. The manager's timeout only gives up on the
        // future; this read keeps waiting.
        String line = fromModel.readLine();
        // null means the child closed its output, for example because it exited.
        if (line == null) {
            throw new IllegalStateException("Local model closed its output");
        }
        JsonElement answer = JsonParser.parseString(line);
        if (!answer.isJsonObject() || !answer.getAsJsonObject().has("translatedText")) {
            throw new IllegalStateException("Local model answer has no translatedText");
        }
        return answer.getAsJsonObject().get("translatedText").getAsString();
    }

    private void start() throws Exception {
        String command = cfg.getLocalModelCommand();
        // The whole setting is taken as one program path and is not split into arguments.
        Process p = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        toModel = new BufferedWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8));
        fromModel = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Set after both streams exist, so shutdown never sees a process whose streams are
        // missing.
        process = p;
        log.info("Started local model: " + command);
    }

    /** Not synchronized, so it also ends a process that a request is still waiting on. */
    public void shutdown() {
        // Read once into a local, since process is volatile and may be replaced meanwhile.
        Process p = process;
        if (p != null) {
            p.destroy();
        }
    }
}
