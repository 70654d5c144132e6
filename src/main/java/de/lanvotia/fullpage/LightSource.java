/*
 * Pairs light sources with native integer codes 0 to 3, with reverse lookup from a code.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum LightSource {
    Infrared(0),
    Visible(1),
    Ultraviolet(2),
    UltravioletVisible(3);

    public final int nativeValue;
    
    LightSource(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, LightSource> reverseMap = new HashMap<Integer, LightSource>();
    }

    /**
     * For example 3 gives UltravioletVisible, while 4 has no entry and gives Infrared.
     */
    static LightSource fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Infrared;
    }
}
