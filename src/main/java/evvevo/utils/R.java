package evvevo.utils;

/**
 * Resource identifiers for the string resources.
 */
public final class R {

    public static final class string {
        public static final int error_sd = 0x7f050001;
        public static final int saved = 0x7f050000;
    }

}
