package com.oblelor.voxi;

public final class R {
    public static final class string {
        public static int app_name = 0x7f090001;
        public static int choose_model = 0x7f090009;
        public static int download_model = 0x7f09000e;
        public static int load_model = 0x7f090012;
        public static int model_label = 0x7f09004b;
        public static int no_speech = 0x7f09004d;
        public static int transcribing = 0x7f09005a;

        private string() {}
    }
    public static final class style {
        public static int Theme_Voxi = 0x7f0a0008;

        private style() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }
    private R() {}
}
