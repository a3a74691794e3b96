package info.solvivik.mightysubs.premium;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
