/*
 * Holds an image's pixel size and its density in pixels per meter. The four-argument constructor
 * is package-private, so only package code fills in values.
 */
package de.lanvotia.fullpage;

public class ResolutionInfo
{
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int pixelPerMeterX = 0;
	public int pixelPerMeterY = 0;
	
	public ResolutionInfo() {}
	ResolutionInfo(int imageWidth, int imageHeight, int pixelPerMeterX, int pixelPerMeterY) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.pixelPerMeterX = pixelPerMeterX;
		this.pixelPerMeterY = pixelPerMeterY;
	}
}
