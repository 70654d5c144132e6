/*
 * Pairs image optimization modes with native integer codes, with reverse lookup from a code.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum ImageOptimize {
    None(0),
    Best(1);

    public final int nativeValue;

    ImageOptimize(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, ImageOptimize> reverseMap = new HashMap<Integer, ImageOptimize>();
    }

    static ImageOptimize fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        // Unrecognized codes yield Best rather than None, e.g. fromInt(5) returns Best.
        return Best;
    }
}
