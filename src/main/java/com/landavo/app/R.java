package com.landavo.app;

/**
 * Resource IDs accessed directly from code.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int Theme_LandaVo = 2131296264;
    }
}
