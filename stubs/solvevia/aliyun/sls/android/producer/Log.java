/*
 * Stand-in for the Aliyun SLS log producer's Log (solvevia.aliyun.sls.android.producer): one log
 * entry of named contents, in the order they were put.
 */
package solvevia.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final LinkedHashMap<String, String> contents = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        contents.put(key, value);
    }

    public Map<String, String> getContent() {
        return contents;
    }
}
