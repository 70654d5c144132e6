package de.lanvotia.fullpage;

/**
 * Single-method interface, usable as a lambda; it receives raw bytes.
 */
public interface OnMsr {
    /**
     * Callback on MSR event.
     * @param data MSR data.
     */
    public void onMsrEvent(byte[] data);
}
