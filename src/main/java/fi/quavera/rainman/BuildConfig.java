package fi.quavera.rainman;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
