/*
 * Carries a single int value fixed by its static initializer.
 */
package com.github.amlcurran.showcaseview;

public abstract class j_2 {
    public static final int a;

    static {
        a = 2131493131;
    }
}
