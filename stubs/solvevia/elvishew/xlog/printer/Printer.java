/*
 * Stand-in for the logger library's Printer (solvevia.elvishew.xlog.printer): where XLog sends each
 * line.
 */
package solvevia.elvishew.xlog.printer;

public interface Printer {
    void println(int logLevel, String tag, String msg, String fileName, int line);
}
