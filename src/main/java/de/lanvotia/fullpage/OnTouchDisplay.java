package de.lanvotia.fullpage;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface OnTouchDisplay {
    /**
     * Callback on touch event.
     * @param touchType Touch type.
     * @param x X position.
     * @param y Y position.
     */
    public void onTouchDisplayEvent(TouchType touchType, float x, float y);
}
