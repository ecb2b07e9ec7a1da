/*
 * The two direction values that PigeonMove passes to each listener's Call.
 */
package bazz.signaling;

public enum E_Direction {
    INC,
    DEC
}
