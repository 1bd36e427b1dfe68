/*
 * Stand-in for the Aliyun SLS log producer's LogProducerClient (solvevia.aliyun.sls.android.producer).
 * The log service can't be reached here, so each added log stays in the client's local cache: with
 * persistence on, it is appended as one JSON line (topic, tags, contents) to the configured file, up
 * to the configured log count.
 */
package solvevia.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class LogProducerClient {
    private final LogProducerConfig config;
    private int cached;

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        this.config = config;
    }

    /**
     * Unlike the real client, which sends logs to the service, this returns false whenever
     * persistence is off.
     */
    public synchronized boolean addLog(Log log) {
        if (log == null || config.persistent == 0 || config.persistentFilePath == null
                || cached >= config.persistentMaxLogCount) {
            return false;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("__topic__", config.topic);
            for (Map.Entry<String, String> tag : config.tags.entrySet()) {
                line.put("__tag__:" + tag.getKey(), tag.getValue());
            }
            for (Map.Entry<String, String> content : log.getContent().entrySet()) {
                line.put(content.getKey(), content.getValue());
            }
        } catch (org.json.JSONException e) {
            return false;
        }
        try (FileWriter writer = new FileWriter(config.persistentFilePath, true)) {
            writer.write(line.toString());
            writer.write('\n');
        } catch (IOException e) {
            return false;
        }
        cached++;
        return true;
    }
}
