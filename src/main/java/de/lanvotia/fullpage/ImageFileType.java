/*
 * Pairs image file formats with native integer codes, with reverse lookup that falls back to Raw.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum ImageFileType {
    Raw(0),
    Bmp(1),
    Png(2),
    Jpeg(3),
    Ppm(4);

    public final int nativeValue;

    ImageFileType(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    /**
     * The holder initializes on first access, which is the first constructor call, so the map
     * exists before any put.
     */
    private static final class StaticFields {
        private static final HashMap<Integer, ImageFileType> reverseMap = new HashMap<Integer, ImageFileType>();
    }

    /**
     * For example 2 gives Png, while 9 has no entry and gives Raw.
     */
    static ImageFileType fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Raw;
    }
}
