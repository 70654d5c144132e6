/*
 * Pairs LED colors with native codes 0 to 7, one per constant, with reverse lookup from a code.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum LedColor {
    Black(0),
    Red(1),
    Green(2),
    Yellow(3),
    Blue(4),
    Purple(5),
    Turquoise(6),
    White(7);

    public final int nativeValue;

    LedColor(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, LedColor> reverseMap = new HashMap<Integer, LedColor>();
    }

    /**
     * Out-of-range codes such as 8 or -1 return Black, the same result as code 0.
     */
    static LedColor fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Black;
    }
}
