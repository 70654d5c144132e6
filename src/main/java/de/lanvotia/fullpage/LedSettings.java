/*
 * Mutable LED configuration; Color and Usage start as null until assigned.
 */
package de.lanvotia.fullpage;

public class LedSettings {
    public boolean Enabled;
    public LedColor Color;
    public LedUsage Usage;

    public int Duration;
    public int HighTime;
    public int LowTime;
}
