/*
 * Exposes the MAPS_RECEIVE permission name as a compile-time string constant.
 */
package au.com.mivonix.aromacafe;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="au.com.mivonix.franchise.permission.MAPS_RECEIVE";
  }
}
