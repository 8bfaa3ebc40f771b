package veltatia.salewell.mobile.pages;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
