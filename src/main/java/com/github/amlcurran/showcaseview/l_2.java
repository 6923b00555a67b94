/*
 * Groups seven int constants and two int arrays, all set in a static initializer; b and d are both
 * 0.
 */
package com.github.amlcurran.showcaseview;

public abstract class l_2 {
    public static final int b;
    public static final int d;
    public static final int e;
    public static final int f;
    public static final int g;
    public static final int h;
    public static final int i;
    public static final int[] a;
    public static final int[] c;

    static {
        b = 0;
        d = 0;
        e = 3;
        f = 4;
        g = 6;
        h = 7;
        i = 8;
        a = new int[]{2130969706};
        // The ten values in c form one consecutive run, each one greater than the last.
        c = new int[]{2130969780, 2130969781, 2130969782, 2130969783, 2130969784, 2130969785, 2130969786, 2130969787,
                2130969788, 2130969789};
    }
}
