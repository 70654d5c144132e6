package de.lanvotia.fullpage;

/**
 * Single-method interface with no arguments; the call itself is the event.
 */
public interface OnDocumentRemove {
    /**
     * Callback on document removal event.
     */
    public void onDocumentRemoveEvent();
}
