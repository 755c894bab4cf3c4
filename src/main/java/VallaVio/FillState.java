/*
 * Names three fill levels: empty, partially filled and full.
 */
package VallaVio;

enum FillState {
    Empty,
    Partial,
    Full
}
