/*
 * Holds the app's two permission name strings as constants inside a nested permission class.
 */
package jallario.com.track;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jallario.com.track.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="jallario.com.track.permission.MAPS_RECEIVE";
  }
}
