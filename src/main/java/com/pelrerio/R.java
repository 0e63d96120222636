package com.pelrerio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int reference_line = 0x7f04004a;
        public static int selection_box = 0x7f040051;
        public static int selection_fill = 0x7f040052;
        public static int status_attention = 0x7f040053;
        public static int status_normal = 0x7f040054;
        public static int status_strike = 0x7f040055;
        public static int status_unknown = 0x7f040056;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060065;
        public static int ic_launcher_foreground = 0x7f060066;
        public static int ic_launcher_sky_fg = 0x7f060067;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int voice_bite = 0x7f0c0000;
        public static int voice_buddy_bite = 0x7f0c0001;
        public static int voice_buddy_catch = 0x7f0c0002;
        public static int voice_buddy_idle = 0x7f0c0003;
        public static int voice_buddy_ready = 0x7f0c0004;
        public static int voice_buddy_strike = 0x7f0c0005;
        public static int voice_caster_bite = 0x7f0c0006;
        public static int voice_caster_catch = 0x7f0c0007;
        public static int voice_caster_idle = 0x7f0c0008;
        public static int voice_caster_ready = 0x7f0c0009;
        public static int voice_caster_strike = 0x7f0c000a;
        public static int voice_master_bite = 0x7f0c000b;
        public static int voice_master_catch = 0x7f0c000c;
        public static int voice_master_idle = 0x7f0c000d;
        public static int voice_master_ready = 0x7f0c000e;
        public static int voice_master_strike = 0x7f0c000f;
        public static int voice_ready = 0x7f0c0010;
        public static int voice_sonar_bite = 0x7f0c0011;
        public static int voice_sonar_catch = 0x7f0c0012;
        public static int voice_sonar_idle = 0x7f0c0013;
        public static int voice_sonar_ready = 0x7f0c0014;
        public static int voice_sonar_strike = 0x7f0c0015;
        public static int voice_strike = 0x7f0c0016;
        public static int voice_sweet_bite = 0x7f0c0017;
        public static int voice_sweet_catch = 0x7f0c0018;
        public static int voice_sweet_idle = 0x7f0c0019;
        public static int voice_sweet_ready = 0x7f0c001a;
        public static int voice_sweet_strike = 0x7f0c001b;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int btn_calibrate = 0x7f0d001d;
        public static int btn_mute = 0x7f0d001e;
        public static int btn_pause = 0x7f0d001f;
        public static int btn_select_float = 0x7f0d0020;
        public static int btn_start = 0x7f0d0021;
        public static int btn_unmute = 0x7f0d0022;
        public static int camera_permission_denied = 0x7f0d002a;
        public static int camera_permission_required = 0x7f0d002b;
        public static int clarity_fair = 0x7f0d002c;
        public static int clarity_good = 0x7f0d002d;
        public static int clarity_poor = 0x7f0d002e;
        public static int exposure_label = 0x7f0d0034;
        public static int go_to_settings = 0x7f0d0035;
        public static int magnifier_desc = 0x7f0d0071;
        public static int status_attention = 0x7f0d007b;
        public static int status_calibrated = 0x7f0d007d;
        public static int status_calibrating = 0x7f0d007e;
        public static int status_camera_shaking = 0x7f0d007f;
        public static int status_normal = 0x7f0d0080;
        public static int status_not_calibrated = 0x7f0d0081;
        public static int status_selecting = 0x7f0d0082;
        public static int status_strike = 0x7f0d0083;
        public static int status_tracking_lost = 0x7f0d0084;
        public static int status_unknown = 0x7f0d0085;
        public static int zoom_label = 0x7f0d008b;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PelreRio = 0x7f0e010e;

        private style() {
        }
    }
}
