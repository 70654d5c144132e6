/*
 * Pairs LED usage modes with native integer codes, with reverse lookup from a code.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum LedUsage {
    Permanent(2),
    Flashing(3);

    public final int nativeValue;

    LedUsage(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, LedUsage> reverseMap = new HashMap<Integer, LedUsage>();
    }

    /**
     * Codes 0 and 1 have no constant and fall back to Permanent like any other unmatched code.
     */
    static LedUsage fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Permanent;
    }
}
