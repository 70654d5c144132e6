package de.lanvotia.fullpage;

/**
 * Functional interface for handling log messages.
 */
public interface LogHandler {
    /**
     * Handler method for receiving log messages.
     * @param msg Log message.
     */
    public void log(String msg);
}
