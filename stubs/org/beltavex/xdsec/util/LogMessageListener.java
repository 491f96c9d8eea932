/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.util;

/**
 * Receives the messages handed to {@link Log}.
 */
public interface LogMessageListener {

    /** Called when the listener's output starts. */
    void start();

    /** Called when the listener's output ends. */
    void close();

    /** One log message. */
    void setMsg(String msg);

    /** One log message, with the class/method it comes from and a nesting depth. */
    void setMsg(String classAndMethod, int depth, String msg);
}
