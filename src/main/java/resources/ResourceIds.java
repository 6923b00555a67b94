/*
 * Declares a fixed table of ints for other code to read: int arrays whose values rise from the
 * first entry to the last, and scalar int constants from 0 to 71, small enough to act as positions
 * in those arrays. Nothing in the class ties a constant to an array, checks a position or computes
 * anything. A caller picks an array and a constant, so the pairing lives entirely in the calling
 * code. The class has no methods and never writes to its fields after initialization, so callers
 * have no call order to follow.
 */
package resources;

/**
 * Styleable attribute id arrays and the indices of attributes within them.
 */
public abstract class ResourceIds {
    /**
     * a holds 29 values, so its valid positions are 0 to 28, and a read at 29 or beyond throws
     * ArrayIndexOutOfBoundsException. The final keyword fixes only the reference, not the
     * contents. A statement such as a[0] = 1 still compiles, and every reader of this shared array
     * would then see the new value, so the contents stay as written only while no caller stores
     * into them.
     */
    public static final int[] a = {2130968655, 2130968662, 2130968663, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968991, 2130969024, 2130969025, 2130969058, 2130969187, 2130969195, 2130969201, 2130969202, 2130969208, 2130969228, 2130969252, 2130969390, 2130969527, 2130969603, 2130969623, 2130969624, 2130969768, 2130969772, 2130969923, 2130969937};
    /**
     * Each scalar int declared this way is a compile-time constant. Java copies its value into any
     * class that reads it when that class is compiled, so editing a number here changes nothing in
     * callers that are already compiled until they are rebuilt. Reading such a constant also does
     * not trigger initialization of this class, whereas the first read of an array field does.
     */
    public static final int A0 = 17;
    public static final int A1 = 41;
    public static final int A3 = 1;
    /**
     * A3 and A4 both hold 1, and many other constants repeat values the same way. Equal numbers
     * say nothing about related meaning, and editing one leaves the others unchanged.
     */
    public static final int A4 = 1;
    public static final int A5 = 7;
    public static final int A6 = 9;
    public static final int A7 = 22;
    /**
     * A position of 30 needs an array of at least 31 entries. In a 127-entry array such as E it
     * reads the thirty-first value, while in any array of 30 entries or fewer it throws.
     */
    public static final int A8 = 30;
    public static final int B0 = 18;
    public static final int B3 = 2;
    public static final int B4 = 2;
    public static final int B5 = 8;
    public static final int B7 = 23;
    public static final int B8 = 31;
    public static final int C0 = 19;
    public static final int C3 = 3;
    public static final int C5 = 9;
    public static final int C7 = 24;
    public static final int C8 = 32;
    public static final int D0 = 20;
    public static final int D3 = 4;
    public static final int D4 = 0;
    public static final int D5 = 10;
    public static final int D6 = 2;
    public static final int D7 = 25;
    public static final int D8 = 33;
    /**
     * E holds 127 values, at positions 0 to 126. Its first two values are the only ones below
     * 2130968579, and ascending order keeps such smaller values ahead of the larger block, the
     * same layout seen in L0 and O1. Because each position depends on how many values come before
     * it, inserting or removing an entry shifts every later position by one.
     */
    public static final int[] E = {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968616, 2130968620, 2130968621, 2130968622, 2130968623, 2130968647, 2130968704, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968737, 2130968738, 2130968773, 2130968784, 2130968840, 2130968841, 2130968842, 2130968844, 2130968845, 2130968846, 2130968847, 2130968872, 2130968874, 2130968896, 2130968929, 2130969015, 2130969020, 2130969021, 2130969027, 2130969032, 2130969049, 2130969050, 2130969054, 2130969055, 2130969057, 2130969201, 2130969222, 2130969374, 2130969375, 2130969376, 2130969377, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384, 2130969385, 2130969386, 2130969387, 2130969388, 2130969573, 2130969574, 2130969575, 2130969602, 2130969604, 2130969632, 2130969634, 2130969635, 2130969636, 2130969668, 2130969673, 2130969675, 2130969676, 2130969725, 2130969726, 2130969794, 2130969855, 2130969857, 2130969858, 2130969859, 2130969861, 2130969862, 2130969863, 2130969864, 2130969876, 2130969877, 2130969940, 2130969941, 2130969943, 2130969944, 2130969993, 2130970008, 2130970009, 2130970010, 2130970011, 2130970012, 2130970013, 2130970014, 2130970015, 2130970016, 2130970017};
    public static final int E0 = 21;
    public static final int E1 = 0;
    public static final int E3 = 6;
    public static final int E4 = 1;
    public static final int E5 = 11;
    public static final int E6 = 3;
    public static final int E7 = 26;
    public static final int E8 = 34;
    public static final int F0 = 23;
    public static final int F1 = 1;
    public static final int F3 = 7;
    public static final int F4 = 2;
    public static final int F5 = 12;
    public static final int F6 = 4;
    public static final int F8 = 35;
    /**
     * G through Z hold 0 to 19 in alphabetical order, and a0 and b0 continue with 20 and 21, an
     * unbroken run of 22 numbers. If such a run tracks consecutive entries of one array, then
     * inserting an entry at position 5 would mean raising L and every constant after it by one so
     * they still reach the same values.
     */
    public static final int G = 0;
    public static final int G3 = 8;
    public static final int G5 = 13;
    public static final int G6 = 5;
    public static final int G7 = 0;
    public static final int G8 = 36;
    public static final int H = 1;
    public static final int H1 = 0;
    public static final int H3 = 9;
    public static final int H5 = 14;
    public static final int H6 = 6;
    public static final int H7 = 1;
    public static final int H8 = 37;
    public static final int I = 2;
    public static final int I1 = 1;
    public static final int I4 = 0;
    public static final int I5 = 15;
    public static final int I7 = 2;
    public static final int I8 = 38;
    public static final int J = 3;
    public static final int J0 = 3;
    public static final int J1 = 2;
    public static final int J3 = 0;
    public static final int J4 = 1;
    public static final int J5 = 16;
    public static final int J7 = 3;
    public static final int J8 = 39;
    public static final int K = 4;
    public static final int K3 = 1;
    public static final int K4 = 2;
    public static final int K5 = 17;
    public static final int K7 = 4;
    public static final int K8 = 40;
    public static final int L = 5;
    public static final int L3 = 2;
    public static final int L4 = 3;
    public static final int L5 = 18;
    public static final int L6 = 0;
    public static final int L7 = 5;
    public static final int L8 = 41;
    public static final int M = 6;
    public static final int M0 = 0;
    public static final int M3 = 3;
    public static final int M4 = 4;
    public static final int M5 = 19;
    public static final int M6 = 1;
    public static final int M7 = 6;
    public static final int M8 = 42;
    public static final int N = 7;
    public static final int N0 = 1;
    public static final int N3 = 4;
    public static final int N5 = 20;
    public static final int N6 = 2;
    public static final int N7 = 7;
    public static final int N8 = 43;
    public static final int O = 8;
    public static final int O0 = 2;
    public static final int O3 = 5;
    public static final int O5 = 21;
    public static final int O6 = 3;
    public static final int O7 = 8;
    public static final int O8 = 44;
    public static final int P = 9;
    public static final int P0 = 3;
    public static final int P3 = 6;
    public static final int P5 = 22;
    public static final int P6 = 4;
    public static final int P7 = 9;
    public static final int P8 = 45;
    public static final int Q = 10;
    public static final int Q0 = 4;
    public static final int Q3 = 7;
    public static final int Q5 = 23;
    public static final int Q6 = 5;
    public static final int Q7 = 10;
    public static final int Q8 = 46;
    public static final int R = 11;
    public static final int R0 = 5;
    public static final int R3 = 8;
    public static final int R5 = 24;
    public static final int R6 = 6;
    public static final int R7 = 12;
    public static final int R8 = 47;
    public static final int S = 12;
    public static final int S0 = 6;
    public static final int S3 = 9;
    public static final int S5 = 25;
    public static final int S6 = 7;
    public static final int S7 = 14;
    public static final int S8 = 48;
    public static final int T = 13;
    public static final int T0 = 7;
    /**
     * T2 through Y2 run from 0 to 5, but the next name in that pattern, Z2, is an int array
     * declared further down, not another position.
     */
    public static final int T2 = 0;
    public static final int T5 = 26;
    public static final int T6 = 8;
    public static final int T8 = 49;
    public static final int U = 14;
    public static final int U0 = 8;
    public static final int U2 = 1;
    public static final int U3 = 0;
    public static final int U5 = 27;
    public static final int U6 = 9;
    public static final int U7 = 0;
    public static final int U8 = 50;
    public static final int V = 15;
    public static final int V0 = 9;
    public static final int V2 = 2;
    public static final int V3 = 1;
    public static final int V5 = 30;
    public static final int V8 = 51;
    public static final int W = 16;
    public static final int W0 = 10;
    public static final int W2 = 3;
    public static final int W3 = 2;
    public static final int W5 = 31;
    public static final int W7 = 0;
    public static final int W8 = 52;
    public static final int X = 17;
    public static final int X0 = 11;
    public static final int X2 = 4;
    public static final int X3 = 3;
    public static final int X4 = 0;
    public static final int X5 = 32;
    public static final int X7 = 1;
    public static final int X8 = 53;
    public static final int Y = 18;
    public static final int Y0 = 12;
    public static final int Y2 = 5;
    public static final int Y3 = 4;
    public static final int Y4 = 1;
    public static final int Y5 = 33;
    public static final int Y7 = 2;
    public static final int Y8 = 54;
    public static final int Z = 19;
    public static final int Z0 = 13;
    public static final int Z1 = 0;
    public static final int Z3 = 5;
    public static final int Z4 = 2;
    public static final int Z5 = 34;
    public static final int Z7 = 3;
    public static final int Z8 = 55;
    public static final int a0 = 20;
    public static final int a1 = 14;
    public static final int a2 = 1;
    public static final int a3 = 0;
    public static final int a4 = 6;
    public static final int a5 = 3;
    public static final int a8 = 4;
    public static final int a9 = 56;
    /**
     * b and c each hold a single value, so 0 is their only valid position. A constant equal to 0,
     * such as G or D4, reads it; any other value throws.
     */
    public static final int[] b = {16842931};
    public static final int[] c = {16843071};
    public static final int b0 = 21;
    public static final int b1 = 15;
    public static final int b3 = 1;
    public static final int b4 = 7;
    public static final int b5 = 4;
    public static final int b8 = 5;
    public static final int b9 = 57;
    public static final int c1 = 16;
    public static final int c2 = 0;
    public static final int c3 = 2;
    public static final int c4 = 11;
    public static final int c8 = 6;
    public static final int c9 = 58;
    /**
     * c0 is an array even though its neighbours a0 and b0 are ints. The form of a name does not
     * reveal a field's type, so only the declaration shows whether a field is a table or a
     * position.
     */
    public static final int[] c0 = {16843065, 2130969192, 2130969229, 2130969466, 2130969694, 2130969697, 2130969952, 2130969955, 2130969960};
    /**
     * d has length 0: every indexed read throws ArrayIndexOutOfBoundsException, a loop over it
     * runs zero times, and a search in it finds nothing.
     */
    public static final int[] d = {};
    public static final int d1 = 17;
    public static final int d2 = 1;
    public static final int d3 = 3;
    public static final int d4 = 12;
    public static final int d5 = 0;
    public static final int d8 = 7;
    public static final int d9 = 59;
    /**
     * Five of e's six values also occur in a; 2130968827 is the exception. The shared values sit
     * at different positions: 2130969187 is at position 3 here and at position 13 in a. A position
     * constant therefore means something only together with the array it was chosen for.
     */
    public static final int[] e = {2130968655, 2130968662, 2130968827, 2130969187, 2130969772, 2130969937};
    public static final int[] e0 = {16843072, 2130968904, 2130969246};
    public static final int e1 = 18;
    /**
     * e4 and N1 both begin with 16843015 and 2130968729 and then diverge, so 2130968739 is at
     * position 5 in e4 but at position 2 in N1.
     */
    public static final int[] e4 = {16843015, 2130968729, 2130968731, 2130968733, 2130968734, 2130968739, 2130968766, 2130968783, 2130969081, 2130969088, 2130969987};
    public static final int e2 = 2;
    public static final int e3 = 4;
    public static final int e5 = 1;
    public static final int e7 = 0;
    public static final int e8 = 8;
    public static final int e9 = 62;
    public static final int[] f = {2130969092, 2130969234};
    public static final int f0 = 0;
    public static final int f1 = 19;
    public static final int f2 = 3;
    public static final int f3 = 5;
    public static final int f4 = 0;
    public static final int f5 = 2;
    public static final int f7 = 1;
    public static final int f8 = 9;
    public static final int f9 = 63;
    public static final int[] g = {16842994, 2130968732, 2130968735, 2130969378, 2130969379, 2130969522, 2130969705, 2130969714};
    public static final int g0 = 1;
    public static final int g1 = 20;
    public static final int g2 = 4;
    public static final int g3 = 6;
    public static final int g4 = 1;
    public static final int g5 = 3;
    public static final int g6 = 0;
    public static final int g7 = 2;
    public static final int g8 = 10;
    public static final int g9 = 64;
    public static final int[] h = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int h0 = 2;
    public static final int h1 = 21;
    public static final int h2 = 5;
    public static final int h3 = 7;
    public static final int h4 = 2;
    public static final int h5 = 4;
    public static final int h7 = 3;
    public static final int h8 = 11;
    public static final int h9 = 65;
    public static final int[] i = {16842960, 16843161};
    /**
     * i0 holds 24 values, and its positions 14 to 20 contain exactly the seven values of F2 in the
     * same order. Entry k of F2 therefore equals entry k + 14 of i0; for example, 2130969566 is at
     * position 3 in F2 and at position 17 in i0. The two stay aligned only while neither array
     * gains or loses an earlier entry.
     */
    public static final int[] i0 = {16843039, 16843040, 16843840, 2130968664, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968696, 2130968697, 2130968698, 2130968699, 2130969180, 2130969397, 2130969398, 2130969399, 2130969566, 2130969568, 2130969569, 2130969572, 2130969680, 2130969688, 2130969693};
    public static final int i1 = 22;
    public static final int i2 = 6;
    public static final int i3 = 8;
    public static final int i4 = 3;
    public static final int i5 = 5;
    public static final int i7 = 4;
    public static final int i8 = 12;
    public static final int i9 = 66;
    public static final int[] j = {16843161, 16843849, 16843850, 16843851};
    public static final int j0 = 0;
    public static final int j1 = 23;
    public static final int j2 = 7;
    public static final int j3 = 9;
    public static final int j4 = 4;
    public static final int j5 = 6;
    public static final int j7 = 5;
    public static final int j8 = 13;
    public static final int j9 = 67;
    /**
     * k holds nine values. Its entry at position 3, 2130969058, also appears in a, W1, X1, Z2, b2,
     * d0, c5, s5, o6 and K6, at a position that depends on each array.
     */
    public static final int[] k = {16842964, 16843919, 16844096, 2130969058, 2130969093, 2130969367, 2130969368, 2130969369, 2130969758};
    public static final int k0 = 1;
    public static final int k1 = 24;
    public static final int k2 = 8;
    public static final int k3 = 10;
    public static final int k4 = 6;
    public static final int k5 = 7;
    public static final int k7 = 6;
    public static final int k8 = 14;
    public static final int k9 = 68;
    /**
     * l through t hold 0 to 8, and w, x and y start again at 0, so equal values recur among these
     * single-letter constants. The letters u, v and z, which fall between them, name arrays
     * declared further down.
     */
    public static final int l = 0;
    public static final int l0 = 2;
    public static final int l1 = 25;
    public static final int l2 = 9;
    public static final int l3 = 11;
    public static final int l4 = 7;
    public static final int l5 = 8;
    public static final int l6 = 0;
    public static final int l7 = 7;
    public static final int l8 = 15;
    public static final int l9 = 69;
    public static final int m = 1;
    public static final int m0 = 3;
    public static final int m1 = 26;
    public static final int m2 = 10;
    public static final int m3 = 12;
    public static final int m4 = 8;
    public static final int m5 = 9;
    public static final int m7 = 8;
    public static final int m8 = 16;
    public static final int m9 = 70;
    public static final int n = 2;
    public static final int n0 = 4;
    public static final int n1 = 27;
    public static final int n2 = 11;
    public static final int n3 = 13;
    public static final int n4 = 9;
    public static final int n5 = 10;
    public static final int n6 = 0;
    public static final int n7 = 9;
    public static final int n8 = 17;
    public static final int n9 = 71;
    public static final int o = 3;
    public static final int o0 = 5;
    public static final int o1 = 28;
    public static final int o2 = 12;
    public static final int o3 = 14;
    public static final int o4 = 10;
    public static final int o5 = 11;
    public static final int o7 = 10;
    public static final int o8 = 18;
    /**
     * o9 starts with 16842804, which is also the first entry of C, D, L0, o6, p6, t9 and C4. Since
     * it is the smallest value in each of those arrays, ascending order places it at position 0 in
     * all of them.
     */
    public static final int[] o9 = {16842804, 2130969074, 2130969075};
    public static final int p = 4;
    public static final int p0 = 6;
    public static final int p1 = 29;
    public static final int p2 = 15;
    public static final int p3 = 15;
    public static final int p5 = 12;
    public static final int p7 = 11;
    public static final int p8 = 19;
    public static final int p9 = 0;
    public static final int q = 5;
    public static final int q0 = 7;
    public static final int q1 = 30;
    public static final int q2 = 16;
    public static final int q3 = 16;
    public static final int q5 = 13;
    public static final int q7 = 12;
    public static final int q8 = 20;
    public static final int q9 = 1;
    public static final int r = 6;
    public static final int r0 = 8;
    public static final int r1 = 31;
    public static final int r3 = 19;
    public static final int r6 = 0;
    public static final int r7 = 13;
    public static final int r8 = 21;
    public static final int r9 = 2;
    public static final int s = 7;
    public static final int s0 = 9;
    public static final int s1 = 32;
    public static final int s2 = 0;
    public static final int s3 = 20;
    public static final int s4 = 0;
    public static final int s6 = 1;
    public static final int s7 = 14;
    public static final int s8 = 22;
    public static final int t = 8;
    public static final int t0 = 10;
    public static final int t1 = 33;
    public static final int t3 = 21;
    public static final int t4 = 1;
    public static final int t5 = 0;
    public static final int t6 = 2;
    public static final int t7 = 15;
    public static final int t8 = 23;
    public static final int u0 = 11;
    public static final int u1 = 34;
    public static final int u5 = 1;
    public static final int u6 = 3;
    public static final int u7 = 16;
    public static final int u8 = 24;

    public static final int v0 = 12;
    public static final int v1 = 35;
    public static final int v3 = 0;
    public static final int v4 = 0;
    public static final int v5 = 2;
    public static final int v6 = 4;
    public static final int v7 = 17;
    public static final int v8 = 25;
    public static final int w = 0;
    public static final int w0 = 13;
    public static final int w1 = 36;
    public static final int w3 = 1;
    public static final int w4 = 1;
    public static final int w5 = 3;
    public static final int w6 = 5;
    public static final int w7 = 18;
    public static final int w8 = 26;
    public static final int x = 1;
    public static final int x0 = 14;
    public static final int x1 = 37;
    public static final int x2 = 0;
    public static final int x3 = 2;
    public static final int x5 = 4;
    public static final int x6 = 6;
    public static final int x7 = 19;
    public static final int x8 = 27;
    public static final int y = 2;
    public static final int y0 = 15;
    public static final int y1 = 39;
    public static final int y2 = 1;
    public static final int y3 = 3;
    public static final int y5 = 5;
    public static final int y6 = 7;
    public static final int y7 = 20;
    public static final int y8 = 28;

    public static final int z0 = 16;
    public static final int z1 = 40;
    public static final int z2 = 2;
    public static final int z4 = 0;
    public static final int z5 = 6;
    public static final int z6 = 8;
    public static final int z7 = 21;
    public static final int z8 = 29;


    /**
     * The array fields are built during class initialization in declaration order. None of their
     * initializers reads another field, so moving a declaration does not change any value.
     */
    public static final int[] u = {2130969749, 2130969750, 2130969754, 2130969755};

    public static final int[] v = {2130969362, 2130969363, 2130969364};

    /**
     * z is a second zero-length array and a distinct object from d: d == z is false, while
     * Arrays.equals(d, z) is true.
     */
    public static final int[] z = {};

    public static final int[] A = {16843033, 2130969737, 2130969920, 2130969921};

    public static final int[] B = {16843074, 2130969914, 2130969915, 2130969916};

    public static final int[] C = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * D holds 22 values. The last four values of F7 (2130969163, 2130969172, 2130969832 and
     * 2130969888, at positions 12 to 15 there) also occur in D, but at positions 16, 17, 20 and
     * 21, because D has other values between them.
     */
    public static final int[] D = {16842804, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130969037, 2130969038, 2130969039, 2130969040, 2130969042, 2130969043, 2130969044, 2130969045, 2130969062, 2130969127, 2130969163, 2130969172, 2130969279, 2130969371, 2130969832, 2130969888};

    public static final int[] F = {2130968656, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130969203, 2130969204, 2130969452, 2130969550, 2130969552, 2130969991, 2130969992};

    public static final int[] G0 = {2130968628};

    public static final int[] H0 = {2130969631, 2130969691};

    /**
     * I0 shares 2130968920, 2130968921, 2130968923, 2130968924 and 2130968926 with B6. 2130968923
     * sits at position 10 in I0 but at position 3 in B6, where 2130968922 and 2130968925 fill the
     * gaps that I0 leaves.
     */
    public static final int[] I0 = {16843071, 16843072, 2130968748, 2130968749, 2130968750, 2130968752, 2130968753, 2130968754, 2130968920, 2130968921, 2130968923, 2130968924, 2130968926};

    public static final int[] K0 = {16843016, 2130968770, 2130968771, 2130968772};

    public static final int[] L0 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968776, 2130968777, 2130968781, 2130968782, 2130968785, 2130968786, 2130968787, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968800, 2130968801, 2130968802, 2130968804, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130969076, 2130969193, 2130969209, 2130969214, 2130969652, 2130969680, 2130969688, 2130969701, 2130969878, 2130969893};

    public static final int[] B1 = {2130968775, 2130968796, 2130968797, 2130968798, 2130969677, 2130969715, 2130969717};

    public static final int[] C1 = {2130969230, 2130969232, 2130969233};

    public static final int[] D1 = {2130968816, 2130968819};

    public static final int[] G1 = {2130968817, 2130969431, 2130969678};

    public static final int[] K1 = {2130968831, 2130968832, 2130968833, 2130968927, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969110, 2130969174, 2130969455, 2130969662, 2130969664, 2130969759, 2130969923, 2130969925, 2130969926, 2130969933, 2130969936, 2130969939};

    public static final int[] L1 = {2130969293, 2130969294};

    public static final int[] M1 = {16843173, 16843551, 16844359, 2130968629, 2130969275};

    public static final int[] N1 = {16843015, 2130968729, 2130968739, 2130968740};

    /**
     * O1, P1, R1 and L2 share a long run that starts at 2130969298, but a different number of
     * entries comes before it in each. So 2130969298 is at position 55 in O1, 57 in P1, 59 in R1
     * and 16 in L2. A position taken from one of these arrays is wrong for the others, even where
     * their later contents match.
     */
    public static final int[] O1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968637, 2130968683, 2130968684, 2130968685, 2130968767, 2130968909, 2130968910, 2130969036, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969183, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969357, 2130969365, 2130969516, 2130969517, 2130969581, 2130969589, 2130969595, 2130969626, 2130969627, 2130969628, 2130969963, 2130969965, 2130969967, 2130969998};

    /**
     * Within the shared run, P1 keeps 2130969316 and 2130969339 as O1 does. It also adds
     * 2130969287 and 2130969358, which O1 lacks.
     */
    public static final int[] P1 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968683, 2130968684, 2130968685, 2130968767, 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968906, 2130968909, 2130968910, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969183, 2130969287, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969357, 2130969358, 2130969365};

    public static final int[] Q1 = {2130968912, 2130969594};

    /**
     * R1 leaves 2130969316 and 2130969339 out of the run that starts at its position 59. Each
     * value after a gap therefore sits one place lower than counting up from 59 would suggest:
     * 2130969317 is at position 77, not 78.
     */
    public static final int[] R1 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968637, 2130968683, 2130968684, 2130968685, 2130968767, 2130968905, 2130968909, 2130968910, 2130969011, 2130969036, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969183, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969340, 2130969341, 2130969342, 2130969343, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969357, 2130969365, 2130969516, 2130969517, 2130969581, 2130969589, 2130969595, 2130969628, 2130969965, 2130969967};

    public static final int[] S1 = {2130969274, 2130969757};

    /**
     * T1 begins with 16842931, the sole value of b, which also heads N2 and s5.
     */
    public static final int[] T1 = {16842931, 2130969290, 2130969291, 2130969292, 2130969344, 2130969355, 2130969356};

    public static final int[] U1 = {2130968645, 2130968985, 2130968986, 2130968987, 2130968988, 2130968989, 2130968990, 2130968992, 2130968993, 2130968994, 2130969462};

    public static final int[] V1 = {2130968643, 2130968644, 2130968681, 2130968839, 2130969041, 2130969179, 2130969724, 2130969899};

    /**
     * W1 holds only 2130969058, at position 0, while X1 holds the same value at position 1, k at
     * position 3 and a at position 12.
     */
    public static final int[] W1 = {2130969058};

    public static final int[] X1 = {2130968830, 2130969058, 2130969103, 2130969104, 2130969193, 2130969701, 2130969707};

    public static final int[] Y1 = {2130968688, 2130968689};

    public static final int[] Z2 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968937, 2130969058, 2130969208, 2130969210, 2130969211, 2130969212, 2130969215, 2130969216, 2130969652, 2130969680, 2130969688, 2130969760, 2130969761, 2130969938};

    /**
     * b2 holds 17 values, and its first, 16842766, is also the first entry of u3, N4, I6 and V7.
     */
    public static final int[] b2 = {16842766, 2130968664, 2130968665, 2130968703, 2130969058, 2130969076, 2130969118, 2130969119, 2130969193, 2130969205, 2130969454, 2130969621, 2130969652, 2130969680, 2130969688, 2130969701, 2130969984};
    /**
     * b7 holds only 2130969987, which is also the last entry of e4 and of r4.
     */
    public static final int[] b7 = {2130969987};
    public static final int[] d0 = {2130968618, 2130968664, 2130969058, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969196, 2130969460, 2130969526, 2130969566, 2130969568, 2130969569, 2130969649};
    public static final int[] p4 = {2130969752, 2130969753};
    public static final int[] q4 = {2130969026, 2130969028, 2130969029, 2130969031, 2130969280};
    public static final int[] r4 = {2130968739, 2130969987};
    public static final int[] r5 = {2130969186, 2130969251, 2130969461, 2130969566, 2130969572};
    public static final int[] u4 = {2130969680, 2130969688};
    /**
     * z3 ends with 2130970020. That is still below Integer.MAX_VALUE of 2147483647, so it is
     * stored as a positive int.
     */
    public static final int[] z3 = {16843277, 2130968997, 2130968998, 2130968999, 2130969000, 2130969533, 2130969633, 2130970018, 2130970019, 2130970020};
    public static final int[] b6 = {2130968646, 2130969033, 2130969034, 2130969035, 2130969370, 2130969449, 2130969456, 2130969521, 2130969531, 2130969559, 2130969653, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969948, 2130969949, 2130969950};
    public static final int[] w2 = {16843017, 16843264, 2130969176};
    public static final int[] y4 = {16843958, 16844159, 2130969371};
    public static final int[] q6 = {2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942};
    public static final int[] c5 = {2130968664, 2130969058, 2130969242, 2130969243, 2130969248, 2130969249, 2130969253, 2130969254, 2130969255, 2130969267, 2130969268, 2130969269, 2130969278, 2130969459};

    /**
     * r2 holds only 2130968688, the first of the two values in Y1.
     */
    public static final int[] r2 = {2130968688};
    public static final int[] t2 = {2130969263, 2130969372};
    public static final int[] u2 = {2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170};
    public static final int[] v2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969162, 2130969171, 2130969172, 2130969173, 2130969972};
    /**
     * B2 is A2 without its middle value 16842960, so 16842961 is at position 2 in A2 but at
     * position 1 in B2.
     */
    public static final int[] A2 = {16842755, 16842960, 16842961};
    public static final int[] B2 = {16842755, 16842961};
    public static final int[] C2 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] D2 = {16843173, 16844052};
    public static final int[] E2 = {2130968631, 2130968700, 2130968723, 2130968928, 2130968982, 2130969223, 2130969224, 2130969225, 2130969226, 2130969564, 2130969654, 2130969655, 2130969659, 2130970000};
    public static final int[] F2 = {2130969397, 2130969398, 2130969399, 2130969566, 2130969568, 2130969569, 2130969572};
    public static final int[] G2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968984, 2130969178, 2130969516, 2130969518, 2130969963, 2130969965, 2130969967};
    /**
     * H2 and J2 share their first 16 values and then differ by one step: H2 continues with
     * 2130970002 to 2130970006, and J2 with 2130970001 to 2130970005. So 2130970002 is at position
     * 16 in H2 and at position 17 in J2, even though both arrays have 21 entries.
     */
    public static final int[] H2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968984, 2130969178, 2130969516, 2130969518, 2130969965, 2130969967, 2130970002, 2130970003, 2130970004, 2130970005, 2130970006};
    public static final int[] I2 = {2130968984, 2130969036, 2130969178, 2130969272, 2130969518, 2130969581, 2130969583, 2130969584, 2130969585, 2130969586, 2130969718, 2130969965};
    public static final int[] J2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968984, 2130969178, 2130969516, 2130969518, 2130969965, 2130969967, 2130970001, 2130970002, 2130970003, 2130970004, 2130970005};
    public static final int[] K2 = {2130969178, 2130969518, 2130969519, 2130969520, 2130969553, 2130969555, 2130969556, 2130969969, 2130969970, 2130969971, 2130969995, 2130969996, 2130969997};
    /**
     * L2 keeps 2130969316 and 2130969339 but leaves out 2130969332. From 2130969333 onward, its
     * positions are one lower than counting up from position 16 would give: 2130969333 is at
     * position 50, not 51.
     */
    public static final int[] L2 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968683, 2130968684, 2130968685, 2130968767, 2130968909, 2130968910, 2130969183, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969357, 2130969365, 2130969453, 2130969457, 2130969465, 2130969469};
    public static final int[] M2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969025, 2130969030, 2130969458, 2130969699};
    public static final int[] N2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] O2 = {2130969227, 2130969231};
    public static final int[] P2 = {16843436, 16843437};
    public static final int[] Q2 = {2130968657, 2130968658, 2130968659, 2130968660};
    /**
     * R2 holds six consecutive values, 2130969403 to 2130969408, so here a value's position equals
     * the value minus 2130969403. That shortcut breaks in arrays with gaps, as d7 shows.
     */
    public static final int[] R2 = {2130969403, 2130969404, 2130969405, 2130969406, 2130969407, 2130969408};
    public static final int[] S2 = {16843296, 16843916, 2130969710, 2130969711, 2130969712, 2130969713};
    public static final int[] u3 = {16842766, 2130968774, 2130969677, 2130969717};
    public static final int[] I3 = {16843191, 16843192, 16843193, 16843194, 2130969244, 2130969256, 2130969257, 2130969264, 2130969265, 2130969269};
    public static final int[] T3 = {16843237, 2130968751, 2130968776, 2130968778, 2130968779, 2130968780, 2130968781, 2130969652, 2130969680, 2130969688, 2130969751, 2130969760, 2130969761};
    public static final int[] x4 = {2130969902, 2130969903, 2130969904, 2130969956, 2130969957, 2130969958};
    public static final int[] C4 = {16842804, 16844159, 2130969371};
    public static final int[] G4 = {2130968818, 2130969273};
    public static final int[] H4 = {2130969391, 2130969393, 2130969526, 2130969769, 2130969924};
    public static final int[] N4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] O4 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968630, 2130968913, 2130969215, 2130969216, 2130969551, 2130969695, 2130969946};
    public static final int[] P4 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969620, 2130969762};
    public static final int[] Q4 = {2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475};
    public static final int[] R4 = {2130968634, 2130968637, 2130969036, 2130969515, 2130969517, 2130969581, 2130969626, 2130969627, 2130969628, 2130969965};
    public static final int[] S4 = {2130969554, 2130969557};
    public static final int[] T4 = {2130968640, 2130968983, 2130969287, 2130969476, 2130969516, 2130969702};
    public static final int[] U4 = {2130969001, 2130969288};
    public static final int[] V4 = {2130969829, 2130969830, 2130969831};
    public static final int[] W4 = {16843093, 16843097, 16843173, 2130969396, 2130969680};
    public static final int[] s5 = {16842931, 16842964, 16842973, 16843039, 2130968706, 2130969028, 2130969029, 2130969047, 2130969058, 2130969186, 2130969243, 2130969245, 2130969247, 2130969248, 2130969249, 2130969250, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969266, 2130969269, 2130969270, 2130969459, 2130969680, 2130969688, 2130969763, 2130969764, 2130969765, 2130969766, 2130969947};
    public static final int[] a6 = {2130968815, 2130969827};
    public static final int[] c6 = {16843126, 16843465, 2130969563};
    public static final int[] d6 = {2130969748};
    public static final int[] e6 = {16842972, 16843551, 2130969332, 2130969516, 2130969998};
    public static final int[] f6 = {2130969431};
    public static final int[] h6 = {2130969467, 2130969990};
    public static final int[] i6 = {2130969565, 2130969571};
    public static final int[] j6 = {16842948, 16842987, 16842993, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969289, 2130969651, 2130969723, 2130969738};
    public static final int[] k6 = {2130969236};
    public static final int[] m6 = {2130968695};
    public static final int[] o6 = {16842804, 16843087, 16843088, 2130969002, 2130969005, 2130969058, 2130969175, 2130969194, 2130969526, 2130969760, 2130969761, 2130969922};
    public static final int[] p6 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968635, 2130968636, 2130968648, 2130968820, 2130968903, 2130969004, 2130969181, 2130969186, 2130969194, 2130969217, 2130969286, 2130969629, 2130969630, 2130969665, 2130969666, 2130969667, 2130969767, 2130969776, 2130969986, 2130969999};
    public static final int[] B6 = {2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130969680, 2130969688, 2130969760, 2130969761};
    public static final int[] C6 = {16843039, 16843040, 16843840, 2130968664, 2130968690, 2130968931, 2130969680, 2130969688};
    public static final int[] I6 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969184, 2130969185, 2130969276, 2130969277, 2130969468, 2130969900, 2130969901, 2130969905, 2130969906, 2130969907, 2130969911, 2130969912, 2130969913, 2130969917, 2130969918, 2130969919, 2130969952, 2130969953, 2130969954, 2130969959};
    public static final int[] J6 = {2130969720, 2130969721, 2130969722};
    public static final int[] K6 = {16843039, 2130968613, 2130968638, 2130968661, 2130968664, 2130968665, 2130969058, 2130969450, 2130969680, 2130969688};
    public static final int[] V6 = {16842930, 16843126, 16843131, 16843362, 2130969603};
    public static final int[] W6 = {16842960, 2130968911};
    /**
     * X6 holds the same six values in the same order as h, but it is a separate array object.
     * Storing into one leaves the other unchanged; h == X6 is false, and Arrays.equals(h, X6) is
     * true.
     */
    public static final int[] X6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Y6 holds only 16843161, which is also at position 1 in i and at position 0 in j.
     */
    public static final int[] Y6 = {16843161};
    public static final int[] Z6 = {2130969006};
    public static final int[] a7 = {16843044, 16843045, 16843074, 2130969704, 2130969731, 2130969790, 2130969791, 2130969795, 2130969908, 2130969909, 2130969910, 2130969951, 2130969961, 2130969962};
    public static final int[] c7 = {16842754, 16842994, 16843087};
    /**
     * d7 holds 27 values. They climb by one from 2130969798 to 2130969819 (positions 0 to 21),
     * then skip 2130969820 and 2130969823. So 2130969821 is at position 22 and 2130969824 at
     * position 24. Subtracting the first value would give 23 and 26, so that shortcut works only
     * before the first gap.
     */
    public static final int[] d7 = {2130969798, 2130969799, 2130969800, 2130969801, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969816, 2130969817, 2130969818, 2130969819, 2130969821, 2130969822, 2130969824, 2130969825, 2130969826};
    public static final int[] F7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969163, 2130969172, 2130969832, 2130969888};
    public static final int[] T7 = {2130969883};
    /**
     * V7 holds 72 values, at positions 0 to 71. The largest constant here, n9 with value 71,
     * reaches exactly the final slot when used with this array, and it throws with any array of
     * fewer than 72 entries.
     */
    public static final int[] V7 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969089, 2130969090, 2130969094, 2130969188, 2130969189, 2130969190, 2130969191, 2130969197, 2130969198, 2130969199, 2130969200, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969591, 2130969592, 2130969593, 2130969617, 2130969618, 2130969619, 2130969680, 2130969688, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969773, 2130969774, 2130969775};
    /**
     * s9 contains 2130968914 to 2130968919 at positions 5 to 10. These are the same six values
     * that fill positions 3 to 8 of a, so each one sits two places further along in s9.
     */
    public static final int[] s9 = {16842927, 16843072, 2130968730, 2130968828, 2130968829, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130969390, 2130969392, 2130969451, 2130969459, 2130969524, 2130969525, 2130969603, 2130969768, 2130969770, 2130969771, 2130969923, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969934, 2130969935};
    public static final int[] t9 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664};
    public static final int[] u9 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969963};
    public static final int[] v9 = {16842960, 2130968654, 2130968907, 2130968908, 2130969052, 2130969288, 2130969513, 2130969581, 2130969739, 2130969964, 2130969966};
    public static final int[] w9 = {2130968911, 2130969645, 2130969646, 2130969647, 2130969648};
    public static final int[] x9 = {16842752, 16842970, 2130969567, 2130969570, 2130969898};
    public static final int[] y9 = {16842964, 2130968664, 2130968665};
    /**
     * z9 holds only 16842948, which is also the first entry of O1, P1, R1, L2 and j6.
     */
    public static final int[] z9 = {16842948};
    /**
     * A9 holds three values. 16842994, at its position 1, is at position 0 in g and at position 1
     * in c7.
     */
    public static final int[] A9 = {16842960, 16842994, 16842995};

}
