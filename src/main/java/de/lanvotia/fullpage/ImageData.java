/*
 * Mutable image container whose defaults of null data and -1 dimensions mark values not yet filled
 * in.
 */
package de.lanvotia.fullpage;

public class ImageData {
    public byte[] data = null;
    public ImageFileType fileType = ImageFileType.Raw;
    public int width = -1;
    public int height = -1;
    public PixelFormat pixelFormat = PixelFormat.Undefined;
}
