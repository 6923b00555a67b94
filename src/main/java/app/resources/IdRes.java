/*
 * Exposes one fixed int constant, viewId, for other code to reference.
 */
package app.resources;

public abstract class IdRes {

    public static final int viewId = 2131165298;
}
