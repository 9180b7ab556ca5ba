package ru.lorrevex.scanner;

public final class R {
    private R() {}

    public static final class id {
        public static int accuracy = 2131230771;
        public static int afterCloseRow = 2131230795;
        public static int bottomPanel = 2131230819;
        public static int btnAddCorner = 2131230824;
        public static int btnApplyTape = 2131230825;
        public static int btnClose = 2131230826;
        public static int btnFinish = 2131230827;
        public static int btnNextRoom = 2131230828;
        public static int btnOpenEditor = 2131230829;
        public static int btnOpening = 2131230830;
        public static int btnOther = 2131230831;
        public static int btnPrimary = 2131230832;
        public static int btnSend = 2131230833;
        public static int btnSurvey = 2131230834;
        public static int btnTorch = 2131230835;
        public static int btnUndo = 2131230836;
        public static int hint = 2131230950;
        public static int honestBox = 2131230953;
        public static int lead = 2131230974;
        public static int overlay = 2131231080;
        public static int roomsList = 2131231108;
        public static int root = 2131231109;
        public static int sendState = 2131231135;
        public static int stats = 2131231169;
        public static int statusBody = 2131231170;
        public static int statusTitle = 2131231171;
        public static int summary = 2131231176;
        public static int surface = 2131231178;
        public static int tapeInput = 2131231193;
        public static int title = 2131231211;
        public static int wallSpinner = 2131231243;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_result = 2131427358;
        public static int activity_scan = 2131427359;

        private layout() {}
    }

    public static final class string {
        public static int aim_depth = 2131689504;
        public static int aim_estimate = 2131689505;
        public static int aim_floor = 2131689506;
        public static int aim_floor_ext = 2131689507;
        public static int aim_none = 2131689508;
        public static int app_name = 2131689510;
        public static int ar_checking = 2131689512;
        public static int ar_install_body = 2131689513;
        public static int ar_install_title = 2131689514;
        public static int ar_unsupported_body = 2131689515;
        public static int ar_unsupported_title = 2131689516;
        public static int btn_ar_install = 2131689523;
        public static int btn_order_survey = 2131689524;
        public static int btn_other_ways = 2131689525;
        public static int btn_perm_grant = 2131689526;
        public static int btn_perm_settings = 2131689527;
        public static int btn_start = 2131689528;
        public static int fail_camera = 2131689545;
        public static int fail_features = 2131689546;
        public static int fail_light = 2131689547;
        public static int fail_motion = 2131689548;
        public static int main_honest_body = 2131689568;
        public static int main_honest_title = 2131689569;
        public static int main_lead = 2131689570;
        public static int main_title = 2131689571;
        public static int opening_door = 2131689656;
        public static int opening_window = 2131689657;
        public static int perm_camera_body = 2131689663;
        public static int perm_camera_title = 2131689664;
        public static int res_acc_good = 2131689665;
        public static int res_acc_raw = 2131689666;
        public static int res_btn_apply_tape = 2131689667;
        public static int res_btn_open_editor = 2131689668;
        public static int res_btn_send = 2131689669;
        public static int res_default_room = 2131689670;
        public static int res_err_empty = 2131689671;
        public static int res_err_tape = 2131689672;
        public static int res_no_openings = 2131689673;
        public static int res_openings = 2131689674;
        public static int res_sending = 2131689675;
        public static int res_sent_err = 2131689676;
        public static int res_sent_ok = 2131689677;
        public static int res_summary = 2131689678;
        public static int res_summary2 = 2131689679;
        public static int res_tape_applied = 2131689680;
        public static int res_tape_body = 2131689681;
        public static int res_tape_hint = 2131689682;
        public static int res_tape_title = 2131689683;
        public static int res_wall_item = 2131689684;
        public static int res_wall_item2 = 2131689685;
        public static int scan_btn_close = 2131689686;
        public static int scan_btn_corner = 2131689687;
        public static int scan_btn_finish = 2131689688;
        public static int scan_btn_finish_n = 2131689689;
        public static int scan_btn_next_room = 2131689690;
        public static int scan_btn_opening = 2131689691;
        public static int scan_btn_opening_point = 2131689692;
        public static int scan_btn_torch_off = 2131689693;
        public static int scan_btn_torch_on = 2131689694;
        public static int scan_btn_undo = 2131689695;
        public static int scan_closed_summary = 2131689696;
        public static int scan_err_camera = 2131689697;
        public static int scan_err_no_ar = 2131689698;
        public static int scan_hint_closed = 2131689699;
        public static int scan_hint_first_corner = 2131689700;
        public static int scan_hint_looking = 2131689701;
        public static int scan_hint_next_corner = 2131689702;
        public static int scan_hint_opening_first = 2131689703;
        public static int scan_hint_opening_second = 2131689704;
        public static int scan_hint_tracking_lost = 2131689705;
        public static int scan_next_room_started = 2131689706;
        public static int scan_opening_added = 2131689707;
        public static int scan_opening_title = 2131689708;
        public static int scan_room_type_title = 2131689709;
        public static int scan_stats = 2131689710;
        public static int scan_stats2 = 2131689711;
        public static int scan_torch_unsupported = 2131689712;

        private string() {}
    }

    public static final class style {
        public static int Theme_LorrevexScanner = 2131755636;

        private style() {}
    }

    public static final class color {
        public static int lorrevex_accent = 2131034863;
        public static int lorrevex_bg = 2131034864;
        public static int lorrevex_surface = 2131034865;
        public static int lorrevex_text = 2131034866;
        public static int lorrevex_text_dim = 2131034867;
        public static int lorrevex_warn = 2131034868;
        public static int white = 2131034891;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_logo = 2131165328;

        private drawable() {}
    }
}
