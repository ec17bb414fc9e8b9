package com.doodlemobile.helper.admob24;

public final class R {
    private R() {}

    public static final class layout {
        public static int doodleads_admob = 0x7f0a0029;

        private layout() {}
    }

    public static final class id {
        public static int adContainerTop = 0x7f070044;
        public static int adContainerBottom = 0x7f070043;

        private id() {}
    }
}
