package au.com.mivonix.aromacafe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
