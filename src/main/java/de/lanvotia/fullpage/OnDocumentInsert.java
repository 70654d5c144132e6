package de.lanvotia.fullpage;

/**
 * Single-method interface with no arguments; the call itself is the event.
 */
public interface OnDocumentInsert {
    /**
     * Callback on document insert event.
     */
    public void onDocumentInsertEvent();
}
