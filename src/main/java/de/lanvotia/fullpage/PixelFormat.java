package de.lanvotia.fullpage;

/**
 * Specifies the color depth of a raw image.
 */
public enum PixelFormat {
	/**
	 * Has no native value attached. It is declared first, so its ordinal is 0.
	 */
	Undefined,
	/**
	 * Values represent luminance
	 */
	Gray8Bits,
	/**
	 * 24 bits per pixel
	 */
	Rgb24Bits;
}
