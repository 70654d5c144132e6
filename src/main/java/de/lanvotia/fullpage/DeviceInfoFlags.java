/*
 * Feature flag constants, each a single distinct bit, so they combine with OR and are tested with
 * AND against a feature mask, e.g. (mask & Barcode) != 0; None is zero, meaning no bits.
 */
package de.lanvotia.fullpage;

public interface DeviceInfoFlags {
    public final static int None = 0x0;
    public final static int UvLight                  = 0x1;
    public final static int Color                    = 0x2;
    public final static int Barcode                  = 0x4;
    public final static int Msr                      = 0x8;
    public final static int TextDisplay              = 0x10;
    public final static int ExternalStatusLed        = 0x20;
    public final static int ExternalBuzzer           = 0x40;
    public final static int GraphicalDisplay         = 0x80;
    /**
     * No constant uses 0x100, so bit 8 is skipped here.
     */
    public final static int GlareReduction           = 0x200;
    public final static int BatteryChargeLevel       = 0x400;
    public final static int RealTimeClock            = 0x800;
}
