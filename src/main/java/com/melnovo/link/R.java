package com.melnovo.link;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int brand_background = 0x7f010000;
        public static final int brand_border = 0x7f010001;
        public static final int brand_disabled = 0x7f010002;
        public static final int brand_ink = 0x7f010003;
        public static final int brand_primary = 0x7f010004;
        public static final int brand_secondary = 0x7f010005;
        public static final int brand_soft = 0x7f010006;
        public static final int brand_video_background = 0x7f010007;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_call_back = 0x7f020000;
        public static final int ic_call_earpiece = 0x7f020001;
        public static final int ic_call_end = 0x7f020002;
        public static final int ic_call_fullscreen = 0x7f020003;
        public static final int ic_call_home = 0x7f020004;
        public static final int ic_call_mic = 0x7f020005;
        public static final int ic_call_mic_off = 0x7f020006;
        public static final int ic_call_speaker = 0x7f020007;
        public static final int ic_tab_history = 0x7f020008;
        public static final int ic_tab_home = 0x7f020009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ehelp_adaptive_background = 0x7f030000;
        public static final int ic_launcher = 0x7f030001;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int accessibility_description = 0x7f040000;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int BaseAppTheme = 0x7f050001;

        private style() {
        }
    }

    public static final class xml {
        public static final int accessibility_service_config_super = 0x7f060000;
        public static final int network_security_config = 0x7f060001;

        private xml() {
        }
    }
}
