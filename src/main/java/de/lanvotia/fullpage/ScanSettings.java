/*
 * Groups the choices for the four lights with the resolution for one scan. Each light starts with
 * its own ScanLightSettings, all off, and the resolution starts at Default.
 */
package de.lanvotia.fullpage;

public class ScanSettings {
public ScanLightSettings infrared = new ScanLightSettings();
public ScanLightSettings visible = new ScanLightSettings();
public ScanLightSettings ultraviolet = new ScanLightSettings();
public ScanLightSettings ultravioletVisible = new ScanLightSettings();
public ScanResolution resolution = ScanResolution.Default;
int scanFlags = 0;

/**
 * This is an inner, non-static class, so creating one requires an enclosing ScanSettings instance.
 */
public class ScanLightSettings {
	public boolean use = false;
	public boolean ambientLightElimination = false;
	
}
}
