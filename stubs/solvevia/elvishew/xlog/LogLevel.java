/*
 * Stand-in for the logger library's LogLevel (solvevia.elvishew.xlog): the levels, numbered as
 * android.util.Log numbers them, and their names.
 */
package solvevia.elvishew.xlog;

import android.util.Log;

public class LogLevel {
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ALL = Integer.MIN_VALUE;
    public static final int NONE = Integer.MAX_VALUE;

    public static String getLevelName(int level) {
        switch (level) {
            case VERBOSE:
                return "VERBOSE";
            case DEBUG:
                return "DEBUG";
            case INFO:
                return "INFO";
            case WARN:
                return "WARN";
            case ERROR:
                return "ERROR";
            default:
                return level < VERBOSE ? "VERBOSE-" + (VERBOSE - level) : "ERROR+" + (level - ERROR);
        }
    }
}
