/*
 * Trace level constants, each a distinct bit so levels can be combined.
 */
package config;

/**
 *  Trace level bits.
 */
public interface Trace {

    public static final int ENTER  = 1;
    public static final int LEVEL1 = 2;
    public static final int LEVEL2 = 4;
    public static final int LEVEL3 = 8;
    public static final int LEVEL4 = 16;
}
