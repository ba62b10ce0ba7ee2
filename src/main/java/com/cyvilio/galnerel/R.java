package com.cyvilio.galnerel;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131361795; // 0x7f0a0003

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720; // 0x7f080000
        public static int ic_launcher_round = 2131230721; // 0x7f080001

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968604; // 0x7f04001c
        public static int ic_launcher_foreground = 2130968605; // 0x7f04001d

        private drawable() {
        }
    }
}
