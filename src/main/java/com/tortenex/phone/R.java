package com.tortenex.phone;

public final class R {

    private R() { }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() { }
    }

    public static final class id {
        public static int switchBtn = 0x7f0801b5;
        public static int screenOverlay = 0x7f08017b;
        public static int screenOffBtn = 0x7f08017a;
        public static int status = 0x7f0801af;
        public static int preview = 0x7f080167;
        public static int autoOffSpinner = 0x7f080058;

        private id() { }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() { }
    }

    public static final class style {
        public static int Theme_TorteNexPhone = 0x7f0f0274;

        private style() { }
    }
}
