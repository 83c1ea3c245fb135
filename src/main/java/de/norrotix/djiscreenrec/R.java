package de.norrotix.djiscreenrec;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bg_badge_ok      = 0x7f07004f;
        public static int bg_badge_warn    = 0x7f070050;
        public static int bg_btn_activate  = 0x7f070051;
        public static int bg_btn_ghost     = 0x7f070052;
        public static int bg_btn_outline   = 0x7f070053;
        public static int bg_card          = 0x7f070054;
        public static int bg_license       = 0x7f070055;
        public static int bg_path          = 0x7f070056;
        public static int ic_logo          = 0x7f07007a;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main    = 0x7f0b001c;
    }

    public static final class id {
        private id() {}
        public static int btnActivate       = 0x7f080044;
        public static int btnCheckUpdates   = 0x7f080045;
        public static int btnFeedback       = 0x7f080046;
        public static int btnOffload        = 0x7f080047;
        public static int btnRequestProjection = 0x7f080048;
        public static int btnSavePath       = 0x7f080049;
        public static int btnSetupAccessibility = 0x7f08004a;

        public static int cardLicense       = 0x7f08004c;

        public static int creditsBlock      = 0x7f080054;

        public static int layoutSetup           = 0x7f08006e;

        public static int mArm         = 0x7f080074;
        public static int mAuto        = 0x7f080075;
        public static int mManual      = 0x7f080076;
        public static int mainColumn   = 0x7f080077;
        public static int qHigh        = 0x7f080086;
        public static int qLow         = 0x7f080087;
        public static int qMed         = 0x7f080088;
        public static int rowStoragePerm        = 0x7f08008c;
        public static int scrollRoot            = 0x7f080090;
        public static int switchAutoDelete      = 0x7f0800aa;
        public static int switchAutoUpdate      = 0x7f0800ab;
        public static int switchAutostart       = 0x7f0800ac;
        public static int switchOverlay         = 0x7f0800ad;
        public static int tvAccessibilityStatus = 0x7f0800c6;
        public static int tvBadge               = 0x7f0800c7;
        public static int tvLastFile            = 0x7f0800c8;
        public static int tvLicenseStatus       = 0x7f0800c9;
        public static int tvLicenseSub          = 0x7f0800ca;
        public static int tvModeDesc            = 0x7f0800cb;
        public static int tvProjectionStatus    = 0x7f0800cc;
        public static int tvReady               = 0x7f0800cd;
        public static int tvSavePath            = 0x7f0800ce;
        public static int tvStoragePermStatus   = 0x7f0800cf;
        public static int tvStorageSub          = 0x7f0800d0;
        public static int tvUpdateSub           = 0x7f0800d1;
        public static int tvVersion             = 0x7f0800d2;
    }

    public static final class color {
        private color() {}
        public static int switch_thumb = 0x7f05005c;
        public static int switch_track = 0x7f050063;
    }

    public static final class style {
        private style() {}
        public static int AppTheme             = 0x7f0e0005;
        public static int DarkDialog           = 0x7f0e00a2;
        public static int SilentTrampoline     = 0x7f0e00be;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher          = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f100000;
        public static int file_paths                   = 0x7f100001;
    }

    public static final class string {
        private string() {}
        public static int accessibility_description = 0x7f0d001b;
        public static int app_name              = 0x7f0d001d;
        public static int channel_description   = 0x7f0d0025;
        public static int channel_name          = 0x7f0d0026;
    }
}
