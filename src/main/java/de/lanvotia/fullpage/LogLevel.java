/*
 * Pairs log levels with native codes 16 to 22, ordered from Off to the most verbose Trace.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum LogLevel {
    Off(16),
    Fatal(17),
    Error(18),
    Warn(19),
    Info(20),
    Debug(21),
    Trace(22);

    public final int nativeValue;

    LogLevel(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, LogLevel> reverseMap = new HashMap<Integer, LogLevel>();
    }

    /**
     * Unmatched codes, e.g. 0 or 23, yield Off, so unknown values disable logging.
     */
    static LogLevel fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Off;
    }
}
