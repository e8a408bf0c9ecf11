/*
 * Multiplies and divides fixed-point ints with 12 fractional bits, using long intermediates
 * against overflow.
 */
package unnamed;

public abstract class FixedMath {

    public static int multiplyFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static int divideFixed(int a, int b) {
        return (int) (((long) a << 24) / b >> 12);
    }

}
