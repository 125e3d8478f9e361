package id.biz.devradigital.patra;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f050021;
        public static int ink = 0x7f050036;
        public static int muted = 0x7f050043;
        public static int page = 0x7f050046;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_alert = 0x7f070057;
        public static int ic_launcher = 0x7f07005e;
        public static int ic_stat_notify = 0x7f07005f;
    }

    public static final class id {
        private id() {}
        public static int offline = 0x7f08006e;
        public static int problem_body = 0x7f080071;
        public static int problem_title = 0x7f080072;
        public static int progress = 0x7f080073;
        public static int refresh = 0x7f080077;
        public static int retry = 0x7f080079;
        public static int web = 0x7f0800b8;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001c;
        public static int darurat_channel = 0x7f0c0024;
        public static int download_failed = 0x7f0c0025;
        public static int download_started = 0x7f0c0026;
        public static int info_channel = 0x7f0c0027;
        public static int missing_body = 0x7f0c0028;
        public static int missing_title = 0x7f0c0029;
        public static int offline_body = 0x7f0c002a;
        public static int offline_title = 0x7f0c002b;
        public static int retry = 0x7f0c002c;
        public static int server_body = 0x7f0c002e;
        public static int server_title = 0x7f0c002f;
        public static int start_url = 0x7f0c0030;
        public static int watch_channel = 0x7f0c0032;
        public static int watch_title = 0x7f0c0033;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dwarga = 0x7f0d010a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
