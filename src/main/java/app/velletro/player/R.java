package app.velletro.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f050000;
        public static int tv_banner = 0x7f0500b1;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;

        private style() {}
    }
}
