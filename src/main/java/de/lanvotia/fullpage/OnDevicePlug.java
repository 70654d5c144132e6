package de.lanvotia.fullpage;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface OnDevicePlug {
    /**
     * Callback on plug event.
     * @param plugged {@code true} if device was plugged in, {@code false} if device was removed.
     */
    public void onPlugEvent(boolean plugged);
}
