package VallaVio;

/**
 * Walks a sequence of values once.
 */
interface Enumerator {
    boolean hasNext();

    /**
     * Gives the next value; hasNext tells whether one remains.
     */
    Object next();
}
