/*
 * Pairs update kinds with native integer codes and gives reverse lookup from a code.
 */
package de.lanvotia.fullpage;

import java.util.HashMap;

public enum DeviceUpdateType {
    Firmware(0x00000000),
    Configuration(0x00000001),
    /**
     * 0xF0000000 is a negative Java int, but the boxed map key still matches it exactly.
     */
    Bootloader(0xF0000000);

    public final int nativeValue;

    DeviceUpdateType(int nativeValue) {
        this.nativeValue = nativeValue;
        StaticFields.reverseMap.put(nativeValue, this);
    }

    /**
     * An enum constructor cannot use the enum's own static fields, so the map lives in this nested
     * holder class.
     */
    private static final class StaticFields {
        private static final HashMap<Integer, DeviceUpdateType> reverseMap = new HashMap<Integer, DeviceUpdateType>();
    }

    static DeviceUpdateType fromInt(int nativeValue) {
        if (StaticFields.reverseMap.containsKey(nativeValue)) {
            return StaticFields.reverseMap.get(nativeValue);
        }
        return Firmware;
    }
}
