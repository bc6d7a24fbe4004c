package com.ZalsaLor.bubbleswallpapers;

public final class R {
    public static final class array {
        public static final int background_names=0x7f050000;
        public static final int background_shapeprefix=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background_1=0x7f020000;
        public static final int background_10=0x7f020001;
        public static final int background_11=0x7f020002;
        public static final int background_12=0x7f020003;
        public static final int background_13=0x7f020004;
        public static final int background_14=0x7f020005;
        public static final int background_15=0x7f020006;
        public static final int background_2=0x7f020007;
        public static final int background_3=0x7f020008;
        public static final int background_4=0x7f020009;
        public static final int background_5=0x7f02000a;
        public static final int background_6=0x7f02000b;
        public static final int background_7=0x7f02000c;
        public static final int background_8=0x7f02000d;
        public static final int background_9=0x7f02000e;
        public static final int buble_64_0=0x7f02000f;
        public static final int buble_64_1=0x7f020010;
        public static final int buble_64_10=0x7f020011;
        public static final int buble_64_11=0x7f020012;
        public static final int buble_64_12=0x7f020013;
        public static final int buble_64_2=0x7f020014;
        public static final int buble_64_3=0x7f020015;
        public static final int buble_64_4=0x7f020016;
        public static final int buble_64_5=0x7f020017;
        public static final int buble_64_6=0x7f020018;
        public static final int buble_64_7=0x7f020019;
        public static final int buble_64_8=0x7f02001a;
        public static final int buble_64_9=0x7f02001b;
        public static final int icon=0x7f02001c;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int background_settings_summary=0x7f040004;
        public static final int background_settings_title=0x7f040003;
        public static final int settings=0x7f040002;
        public static final int wallpaper_description=0x7f040001;
    }
    public static final class xml {
        public static final int bubbles=0x7f030000;
        public static final int settings=0x7f030001;
    }
}
