/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A static log that hands each message to the registered listeners.
 * Rule: one listener per class. Registering a listener whose class is already
 * registered replaces the older one, so creating many clients that each
 * register a new listener does not repeat every message.
 */
public class Log {

    private static final Map<Class<?>, LogMessageListener> listeners = new LinkedHashMap<>();

    /** Nothing to open: messages go to the listeners as they come. */
    public static void start() {
    }

    public static synchronized void registerListener(LogMessageListener listener) {
        listeners.put(listener.getClass(), listener);
    }

    /** Hands the message to every registered listener. */
    public static synchronized void setMsg(String msg) {
        for (LogMessageListener listener : listeners.values()) {
            listener.setMsg(msg);
        }
    }
}
