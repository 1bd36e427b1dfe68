/*
 * Lazily created single instance, using double-checked locking on a volatile field so every thread
 * sees it fully constructed.
 */
package com.zalnotra.interfaces;

public class JSWhitePadInterface {
    private static volatile JSWhitePadInterface instance;

    public static JSWhitePadInterface getInstance() {
        if (instance == null) {
            synchronized (JSWhitePadInterface.class) {
                if (instance == null) {
                    instance = new JSWhitePadInterface();
                }
            }
        }
        return instance;
    }
}
