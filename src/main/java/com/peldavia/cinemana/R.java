package com.peldavia.cinemana;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int banner = 0x7f040000;
        public static int icon = 0x7f040001;

        private drawable() {
        }
    }

    public static final class color {
        public static int background = 0x7f020000;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f080000;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }
}
