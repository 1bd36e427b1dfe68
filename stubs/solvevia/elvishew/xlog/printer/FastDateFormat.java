/*
 * Stand-in for the logger library's FastDateFormat (solvevia.elvishew.xlog.printer): a shared,
 * thread-safe date formatter per pattern and locale.
 */
package solvevia.elvishew.xlog.printer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class FastDateFormat {
    private static final ConcurrentHashMap<String, FastDateFormat> cache = new ConcurrentHashMap<>();
    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, Locale locale) {
        format = new SimpleDateFormat(pattern, locale);
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        String key = pattern + "|" + locale;
        FastDateFormat instance = cache.get(key);
        if (instance == null) {
            cache.putIfAbsent(key, new FastDateFormat(pattern, locale));
            instance = cache.get(key);
        }
        return instance;
    }

    public String format(long millis) {
        synchronized (format) {
            return format.format(new Date(millis));
        }
    }
}
