/*
 * Plain mutable holder for device identifiers, a features value, version numbers and build date
 * strings.
 */
package de.lanvotia.fullpage;

public class DeviceInfo {
    public short vid;
    public short pid;
    public int features;
    public int version;
    public int number;
    public String compileDate;
    public String compileTime;
}
