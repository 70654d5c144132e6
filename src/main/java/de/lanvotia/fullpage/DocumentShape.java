/*
 * Pairs document shapes with native integer codes, and any code without a constant resolves to
 * Unknown, whose code 9999 stands apart from the rest.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum DocumentShape {
    NoClippingFound(0),
    Id1(1),
    Id2(2),
    Id3(3),
    Unknown(9999);

    public final int nativeValue;
    
    DocumentShape(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, DocumentShape> reverseMap = new HashMap<Integer, DocumentShape>();
    }

    /**
     * Reads the map that each constant filled while being built, e.g. 3 gives Id3 and 4 gives
     * Unknown.
     */
    static DocumentShape fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Unknown;
    }
}
