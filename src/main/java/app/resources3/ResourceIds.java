/*
 * Holds two compile-time int constants that other code reads statically.
 */
package app.resources3;

public final class ResourceIds {

  public static final int appNameString = 0x7f0a0002;

  public static final int secondResId = 0x7f0a0016;
}
