package com.valrania.hd.produccion;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int download_base_url = 0x7f020001;
        public static final int rom_relay_url = 0x7f020002;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_launcher_background = 0x7f010001;
        public static final int ic_launcher_foreground = 0x7f010002;
    }
}
