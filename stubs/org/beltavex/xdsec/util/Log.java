/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A static log that hands each message to the registered listeners.
 * <p>
 * Rule: at most one listener per class. Registering a listener whose class is
 * already registered replaces (and closes) the older one, so creating many
 * clients that each register a new listener does not repeat every message.
 */
public class Log {

    private static final List<LogMessageListener> listeners = new ArrayList<LogMessageListener>();

    private static boolean started = false;

    private Log() {
    }

    /** Starts the log: every registered listener is started. */
    public static synchronized void start() {
        started = true;
        for (LogMessageListener listener : listeners) {
            listener.start();
        }
    }

    /** Adds a listener, replacing a registered one of the same class. */
    public static synchronized void registerListener(LogMessageListener listener) {
        if (listener == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            LogMessageListener old = listeners.get(i);
            if (old.getClass() == listener.getClass()) {
                if (old != listener) {
                    old.close();
                    if (started) {
                        listener.start();
                    }
                    listeners.set(i, listener);
                }
                return;
            }
        }
        if (started) {
            listener.start();
        }
        listeners.add(listener);
    }

    /** Hands the message to every registered listener. */
    public static synchronized void setMsg(String msg) {
        for (LogMessageListener listener : listeners) {
            listener.setMsg(msg);
        }
    }
}
