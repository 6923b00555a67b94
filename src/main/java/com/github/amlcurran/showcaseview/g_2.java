/*
 * Holds a single int constant, assigned once in a static initializer.
 */
package com.github.amlcurran.showcaseview;

public abstract class g_2 {
    public static final int a;

    static {
        a = 2130969706;
    }
}
