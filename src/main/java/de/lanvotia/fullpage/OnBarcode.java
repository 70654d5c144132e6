package de.lanvotia.fullpage;

/**
 * Interface to listen for barcode data.
 */
public interface OnBarcode {
    /**
     * Callback on barcode event.
     * @param data Barcode data.
     */
    public void onBarcodeEvent(byte[] data);
}
