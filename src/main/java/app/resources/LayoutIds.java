/*
 * Holds one layout resource id as a compile-time constant.
 */
package app.resources;

public final class LayoutIds {
    public static final int layoutResId = 2130969308;
}
