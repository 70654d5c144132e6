package de.lanvotia.fullpage;

/**
 * Single-method interface, usable as a lambda; it receives text, not bytes.
 */
public interface OnOcr {
    /**
     * Callback on ocr event.
     * @param data Ocr data as string.
     */
    public void onOcrEvent(String data);
}
