/*
 * Bit values for one light, so Use | AmbientLightElimination gives 3.
 */
package de.lanvotia.fullpage;

interface ScanLightFlags {
	public static final int None = 0;
	public static final int Use = 1;
	public static final int AmbientLightElimination = 2;
}
