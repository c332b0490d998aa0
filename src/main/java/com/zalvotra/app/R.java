package com.zalvotra.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
        public static int splash_bg = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_brand_logo = 0x7f040000;
    }

    public static final class font {
        private font() {}

        public static int misans_regular = 0x7f050001;
        public static int misans_demibold = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090002;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0d0000;
    }

    public static final class style {
        private style() {}

        public static int Theme_Zalvotra = 0x7f0b0009;
    }
}
