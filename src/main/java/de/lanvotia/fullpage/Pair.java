package de.lanvotia.fullpage;

/**
 * A custom simple implementation for a pair of values.
 * @param <S> data type of both items in the pair.
 */
public class Pair<S> {
    /**
     * A pair of one possible data type.
     * @param left Left value of the pair.
     * @param right Right value of the pair.
     */
    public Pair(S left, S right) {
        // Both values share the type S. The fields are public and may be reassigned or set to
        // null.
        this.x = left;
        this.y = right;
    }
    /**
     * Left value of the pair.
     */
    public S x;
    /**
     * Right value of the pair.
     */
    public S y;
}
