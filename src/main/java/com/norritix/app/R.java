package com.norritix.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int white = 2131034898;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
    }

    public static final class id {
        private id() {
        }

        public static int btnAddSlot = 2131230825;
        public static int btnBathroom = 2131230826;
        public static int btnBedroom = 2131230827;
        public static int btnConnect = 2131230828;
        public static int btnDelete = 2131230829;
        public static int btnEdit = 2131230830;
        public static int btnFindBulb = 2131230831;
        public static int btnGoToLogin = 2131230832;
        public static int btnGoToRegister = 2131230833;
        public static int btnKitchen = 2131230834;
        public static int btnLivingRoom = 2131230835;
        public static int btnLogin = 2131230836;
        public static int btnOff = 2131230837;
        public static int btnOffTime = 2131230838;
        public static int btnOn = 2131230839;
        public static int btnOnTime = 2131230840;
        public static int btnRegister = 2131230841;
        public static int btnRemoveSlot = 2131230842;
        public static int btnRetry = 2131230843;
        public static int btnSave = 2131230844;
        public static int btnSchedule = 2131230845;
        public static int btnSelectDate = 2131230846;
        public static int btnToday = 2131230847;
        public static int btnWeek = 2131230848;
        public static int containerSlots = 2131230876;
        public static int etBulbName = 2131230932;
        public static int etLoginEmail = 2131230933;
        public static int etLoginPassword = 2131230934;
        public static int etRegisterConfirmPassword = 2131230935;
        public static int etRegisterEmail = 2131230936;
        public static int etRegisterPassword = 2131230937;
        public static int etWifiPassword = 2131230938;
        public static int layoutLogin = 2131230994;
        public static int layoutNoData = 2131230995;
        public static int layoutRegister = 2131230996;
        public static int layoutWifiConfig = 2131230997;
        public static int menu_analytics = 2131231033;
        public static int menu_help = 2131231034;
        public static int menu_share = 2131231035;
        public static int progressBar = 2131231124;
        public static int recyclerDays = 2131231130;
        public static int rvBulbs = 2131231139;
        public static int rvSessions = 2131231140;
        public static int rvTimeSlots = 2131231141;
        public static int spinnerBulb = 2131231182;
        public static int spinnerDay = 2131231183;
        public static int spinnerHomeWifi = 2131231184;
        public static int switchDay = 2131231206;
        public static int switchDayEnabled = 2131231207;
        public static int switchSchedule = 2131231208;
        public static int tvBulbCount = 2131231255;
        public static int tvBulbIP = 2131231256;
        public static int tvBulbName = 2131231257;
        public static int tvBulbStatus = 2131231258;
        public static int tvDate = 2131231259;
        public static int tvDayName = 2131231260;
        public static int tvDuration = 2131231261;
        public static int tvNoData = 2131231262;
        public static int tvOffTime = 2131231263;
        public static int tvOnTime = 2131231264;
        public static int tvSelectedDate = 2131231265;
        public static int tvSessions = 2131231266;
        public static int tvSlotNumber = 2131231267;
        public static int tvStatus = 2131231268;
        public static int tvStep = 2131231269;
        public static int tvTotalTime = 2131231270;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_advanced_schedule = 2131427356;
        public static int activity_analytics = 2131427357;
        public static int activity_find_bulb = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_name_bulb = 2131427361;
        public static int activity_schedule = 2131427362;
        public static int item_bulb = 2131427383;
        public static int item_day_schedule = 2131427384;
        public static int item_day_slot = 2131427385;
        public static int item_session = 2131427386;
        public static int item_time_slot = 2131427387;
    }

    public static final class menu {
        private menu() {
        }

        public static int main_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
        public static int gcm_defaultSenderId = 2131820620;
        public static int google_api_key = 2131820621;
        public static int google_app_id = 2131820622;
        public static int google_crash_reporting_api_key = 2131820623;
        public static int google_storage_bucket = 2131820624;
        public static int project_id = 2131820742;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_NorriTix = 2131886200;
        public static int Theme_NorriTix = 2131886706;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
