package luek.yins.updater;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int blackish = 2130968606;

        public static final int greyish = 2130968623;

        public static final int menuBackground = 2130968641;

        public static final int menuBackgroundDark = 2130968642;

        public static final int menuBorder = 2130968643;

        public static final int menuCategory = 2130968644;

        public static final int menuItemBackground = 2130968645;

        public static final int menuLogin = 2130968646;

        public static final int menuSubtitle = 2130968647;

        public static final int menuTitle = 2130968648;

        public static final int redish = 2130968659;

        public static final int versionLabelBeige = 2130968674;

        public static final int whitish = 2130968675;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int actionbar = 2131099734;

        public static final int actionbarselectable = 2131099735;

        public static final int actionbarselectablepressed = 2131099736;

        public static final int progress = 2131099781;
    }

    public static final class id {
        private id() {
        }

        public static final int contentLayout = 2131165290;

        public static final int progressBarShop = 2131165448;

        public static final int shop = 2131165479;

        public static final int shopBg = 2131165480;

        public static final int shopLayout = 2131165482;

        public static final int storeBuyHint = 2131165506;

        public static final int storeDownloadHint = 2131165508;

        public static final int storeTaskList = 2131165510;

        public static final int storeTaskListTitle = 2131165511;
    }

    public static final class layout {
        private layout() {
        }

        public static final int content = 2131361824;
    }

    public static final class string {
        private string() {
        }

        public static final int CHECKING_DONWLOAD_FAILED = 2131558400;

        public static final int DEVICE_WENT_OFFLINE = 2131558401;

        public static final int DOWNLOAD_DISABLED = 2131558402;

        public static final int DOWNLOAD_FAILED = 2131558403;

        public static final int EXTRACT_FAILED = 2131558404;

        public static final int FILE_NOT_DOWNLOADED = 2131558405;

        public static final int HASH_NOT_MACHING_FOR_DOWNLOADED_FILE = 2131558406;

        public static final int HTTP_ENTITY_IS_NULL = 2131558407;

        public static final int HTTP_ILLEGAL_STATE = 2131558408;

        public static final int HTTP_IO_ERROR = 2131558409;

        public static final int HTTP_MAX_TRIES_REACHED = 2131558410;

        public static final int INTERNETCONNECTION_NOT_EXIST = 2131558411;

        public static final int INTERNET_BROKEN = 2131558412;

        public static final int MD5_CHECK_FAILED = 2131558413;

        public static final int MD5_IS_NULL = 2131558414;

        public static final int SD_DIR_CREATION_FAILED = 2131558415;

        public static final int SD_NOT_WRITEABLE = 2131558416;

        public static final int STORE_CLEANUP_FAILED = 2131558417;

        public static final int WLAN_WITHOUT_INTERNET = 2131558418;

        public static final int app_name = 2131558446;

        public static final int error = 2131558469;

        public static final int exit = 2131558470;

        public static final int forward = 2131558475;

        public static final int iab_restore_failure = 2131558484;

        public static final int iab_restore_failure_title = 2131558485;

        public static final int loadingDataOffline = 2131558495;

        public static final int loadingDataOnline = 2131558496;

        public static final int noConnection = 2131558499;
    }

    public static final class style {
        private style() {
        }

        public static final int AppActionBar = 2131623941;

        public static final int AppTheme = 2131623942;

        public static final int AppTheme_ActionBar_TitleTextStyle = 2131623943;
    }
}
