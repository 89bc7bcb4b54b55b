package tv.fenvebex.store;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
        public static int hb_desc = 0x7f030001;
        public static int hb_label = 0x7f030002;
        public static int hb_summary = 0x7f030003;
    }

    public static final class xml {
        private xml() {}
        public static int home_button_service = 0x7f040000;
        public static int network_security_config = 0x7f040001;
    }
}
