/*
 * Plain mutable holder for buzzer volume and timing values, with no validation.
 */
package de.lanvotia.fullpage;

public class BuzzerSettings {
    public int Volume;
    public int Duration;
    public int HighTime;
    public int LowTime;
}
