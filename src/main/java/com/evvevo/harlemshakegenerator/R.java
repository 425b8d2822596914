package com.evvevo.harlemshakegenerator;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
        public static final int ga_debug=0x7f060002;
    }
    public static final class drawable {
        public static final int floor=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090000;
        public static final int adView=0x7f090001;
        public static final int harlemShakeView=0x7f090002;
        public static final int share=0x7f090003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class raw {
        public static final int harlem_shake=0x7f040000;
    }
    public static final class string {
        public static final int saved=0x7f050000;
        public static final int error_sd=0x7f050001;
        public static final int ga_trackingId=0x7f050002;
        public static final int ad_unit_id=0x7f050003;
        public static final int app_name=0x7f050004;
        public static final int share=0x7f050005;
        public static final int album_name=0x7f050006;
        public static final int subject=0x7f050007;
        public static final int loading_contacts=0x7f050008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
    }
}
