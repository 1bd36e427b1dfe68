/*
 * Stand-in for the logger library's XLog (solvevia.elvishew.xlog): static i/d/w/e(msg, tag, line)
 * and log(level, ...) write lines at or above the set level to android.util.Log and to every printer
 * in its list; init sets the level and the printers, addPrinter/removePrinter change the list.
 */
package solvevia.elvishew.xlog;

import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import solvevia.elvishew.xlog.printer.Printer;

public class XLog {
    private static volatile int logLevel = LogLevel.ALL;
    private static final CopyOnWriteArrayList<Printer> printers = new CopyOnWriteArrayList<>();

    public static void init(int level, Printer... list) {
        logLevel = level;
        printers.clear();
        printers.addAll(Arrays.asList(list));
    }

    public static void addPrinter(Printer printer) {
        printers.addIfAbsent(printer);
    }

    public static void removePrinter(Printer printer) {
        printers.remove(printer);
    }

    public static void log(int level, String msg, String tag, int line) {
        if (level < logLevel) {
            return;
        }
        // This always writes to android.util.Log; the real XLog writes only through its printers.
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), tag, msg + (line > 0 ? " (" + line + ")" : ""));
        for (Printer printer : printers) {
            printer.println(level, tag, msg, tag, line);
        }
    }

    public static void d(String msg, String tag, int line) {
        log(LogLevel.DEBUG, msg, tag, line);
    }

    public static void i(String msg, String tag, int line) {
        log(LogLevel.INFO, msg, tag, line);
    }

    public static void w(String msg, String tag, int line) {
        log(LogLevel.WARN, msg, tag, line);
    }

    public static void e(String msg, String tag, int line) {
        log(LogLevel.ERROR, msg, tag, line);
    }
}
