/*
 * Holds three int constants, each assigned once in the static initializer.
 */
package com.github.amlcurran.showcaseview;

public abstract class k_2 {
    public static final int a;
    public static final int b;
    public static final int c;

    static {
        a = 2131952071;
        b = 2131952195;
        c = 2131952197;
    }
}
