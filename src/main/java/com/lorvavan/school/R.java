package com.lorvavan.school;

/** Resource IDs. */
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int border = 0x7f020002;
        public static int brand = 0x7f020003;
        public static int card = 0x7f020006;
        public static int muted = 0x7f020007;
        public static int navy = 0x7f020008;
        public static int primary_text = 0x7f02000b;
        public static int selected = 0x7f02000c;
        public static int surface = 0x7f02000d;
        public static int text = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_mark = 0x7f040000;
        public static int ic_back = 0x7f040001;
        public static int nav_accounts = 0x7f040008;
        public static int nav_home = 0x7f040009;
        public static int nav_offline = 0x7f04000a;
        public static int nav_tools = 0x7f04000b;
        public static int splash_background = 0x7f040019;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
        public static int SplashTheme = 0x7f0a0001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
