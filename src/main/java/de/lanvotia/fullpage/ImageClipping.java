/*
 * Pairs image clipping modes with native integer codes, with reverse lookup that falls back to
 * None.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum ImageClipping {
    None(0),
    Document(1),
    Face(2);

    public final int nativeValue;
    
    /**
     * Each constant registers itself, and a repeated code would leave only the later constant in
     * the map.
     */
    ImageClipping(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    private static final class StaticFields {
        private static final HashMap<Integer, ImageClipping> reverseMap = new HashMap<Integer, ImageClipping>();
    }

    /**
     * A code with no constant, e.g. 7, returns None.
     */
    static ImageClipping fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return None;
    }

}
