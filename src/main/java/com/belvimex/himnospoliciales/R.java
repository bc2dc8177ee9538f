package com.belvimex.himnospoliciales;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launcher_himnos = 0x7f010000;
        public static int launcher_himnos_adaptive = 0x7f010001;
        public static int launcher_icon_foreground_empty = 0x7f010002;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int himno_ecuador = 0x7f030000;
        public static int himno_policia = 0x7f030001;

        private raw() {
        }
    }
}
