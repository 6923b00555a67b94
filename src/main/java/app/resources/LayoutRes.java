/*
 * Exposes one fixed int constant, layoutId, for other code to reference.
 */
package app.resources;

public abstract class LayoutRes {

    public static final int layoutId = 2130969048;
}
