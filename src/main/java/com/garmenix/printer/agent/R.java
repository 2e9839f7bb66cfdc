package com.garmenix.printer.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_printer = 2131165337;
        public static int ic_launcher_fg = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int status_chip_bg = 2131165414;
        public static int menu_icon_squircle = 2131165360;
        public static int setup_hint_bg = 2131165413;
        public static int menu_pair_bg = 2131165361;

        private drawable() {}
    }

    public static final class color {
        public static int brand_orange = 2131034145;
        public static int brand_orange_dark = 2131034146;
        public static int ink = 2131034210;
        public static int ink_muted = 2131034211;
        public static int success_green = 2131034879;
        public static int warning_amber = 2131034889;
        public static int danger_red = 2131034161;
        public static int surface = 2131034880;

        private color() {}
    }

    public static final class style {
        public static int Theme_GarmeNixAgent = 2131886712;
        public static int Theme_GarmeNixAgent_Fullscreen = 2131886713;
        public static int Theme_GarmeNixAgent_MainHost = 2131886714;
        public static int ZunCard = 2131887206;
        public static int CardTitle = 2131886367;
        public static int SectionHeader = 2131886427;
        public static int MenuItemRow = 2131886395;
        public static int MenuItemIcon = 2131886392;
        public static int MenuItemEmoji = 2131886391;
        public static int MenuItemLabel = 2131886393;
        public static int MenuItemLabelMuted = 2131886394;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2132017152;
        public static int file_paths = 2132017153;
        public static int network_security_config = 2132017154;
        public static int usb_device_filter = 2132017155;

        private xml() {}
    }

    public static final class id {
        public static int action_unpair = 2131230798;
        public static int action_reload = 2131230794;
        public static int action_printers = 2131230793;
        public static int action_fullscreen = 2131230784;
        public static int action_logs = 2131230786;
        public static int action_discover = 2131230782;
        public static int action_about = 2131230771;
        public static int action_settings = 2131230796;
        public static int action_maintenance = 2131230787;
        public static int action_change_store = 2131230779;
        public static int action_resync = 2131230795;
        public static int webview = 2131231307;
        public static int progress = 2131231136;
        public static int toolbar = 2131231254;
        public static int appbar = 2131230811;
        public static int switch_printer = 2131231218;
        public static int scroll = 2131231157;
        public static int fab_reload = 2131230953;
        public static int fab_settings = 2131230954;
        public static int swipe_refresh = 2131231217;
        public static int tv_name = 2131231274;
        public static int tv_connected = 2131231269;
        public static int tv_summary = 2131231288;
        public static int btn_add_kitchen = 2131230830;
        public static int btn_add_receipt = 2131230831;
        public static int btn_logs = 2131230843;
        public static int btn_repair = 2131230852;
        public static int btn_save = 2131230854;
        public static int btn_advanced_toggle = 2131230832;
        public static int btn_primary = 2131230847;
        public static int btn_secondary = 2131230857;
        public static int btn_discover = 2131230841;
        public static int btn_refresh = 2131230850;
        public static int btn_test_print = 2131230859;
        public static int btn_test = 2131230858;
        public static int btn_unpair = 2131230860;
        public static int btn_scan = 2131230855;
        public static int et_code = 2131230944;
        public static int btn_connect_code = 2131230840;
        public static int et_url = 2131230949;
        public static int tv_status = 2131231280;
        public static int tv_step = 2131231282;
        public static int tv_storage = 2131231283;
        public static int tv_config = 2131231268;
        public static int tv_meta = 2131231273;
        public static int btn_clear_cache = 2131230833;
        public static int btn_manage = 2131230845;
        public static int btn_clear_logs = 2131230837;
        public static int tv_logs = 2131231272;
        public static int tv_diagnostics = 2131231270;
        public static int btn_probe = 2131230849;
        public static int tv_network = 2131231275;
        public static int tv_target = 2131231289;
        public static int btn_printers = 2131230848;
        public static int btn_maintenance = 2131230844;
        public static int btn_resync = 2131230853;
        public static int btn_close = 2131230839;
        public static int sheet_version = 2131231178;
        public static int tv_uuid = 2131231292;
        public static int tv_token = 2131231291;
        public static int sw_enabled = 2131231215;
        public static int et_agent_name = 2131230942;
        public static int et_central = 2131230943;
        public static int et_poll = 2131230945;
        public static int et_timeout = 2131230948;
        public static int et_retry = 2131230946;
        public static int et_retry_delay = 2131230947;
        public static int btn_clear_queue = 2131230838;
        public static int btn_clear_dlq = 2131230836;
        public static int btn_clear_dedup = 2131230834;
        public static int btn_clear_dedup_all = 2131230835;
        public static int btn_factory_reset = 2131230842;
        public static int btn_refresh_logs = 2131230851;
        public static int rv_printers = 2131231151;
        public static int rv_devices = 2131231150;
        public static int tv_title = 2131231290;
        public static int tv_subtitle = 2131231287;
        public static int btn_manual_add = 2131230846;
        public static int btn_scan_qr = 2131230856;
        public static int setup_content = 2131231175;
        public static int item_printers = 2131231004;
        public static int item_pair = 2131231003;
        public static int item_discover = 2131231002;
        public static int item_reload = 2131231005;
        public static int item_advanced = 2131231001;
        public static int item_about = 2131231000;
        public static int layout_printer = 2131231012;
        public static int tv_printer = 2131231277;
        public static int tv_store_header = 2131231284;
        public static int tv_store_status = 2131231286;
        public static int layout_advanced = 2131231011;
        public static int ll_advanced_header = 2131231022;
        public static int tv_advanced_chevron = 2131231266;
        public static int ll_advanced_content = 2131231021;
        public static int tv_printer_name = 2131231279;
        public static int tv_printer_detail = 2131231278;
        public static int tv_status_badge = 2131231281;
        public static int tv_paper_badge = 2131231276;
        public static int sw_printer = 2131231216;
        public static int tv_edge_hint = 2131231271;
        public static int tv_store_host = 2131231285;
        public static int tv_approved = 2131231267;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820581;
        public static int menu_reload = 2131820672;
        public static int menu_printers = 2131820671;
        public static int menu_fullscreen = 2131820668;
        public static int menu_logs = 2131820669;
        public static int menu_discover = 2131820667;
        public static int menu_about = 2131820664;
        public static int menu_settings = 2131820674;
        public static int menu_maintenance = 2131820670;
        public static int menu_change_store = 2131820666;
        public static int menu_resync = 2131820673;
        public static int menu_unpair = 2131820675;
        public static int menu_advanced = 2131820665;
        public static int about_title = 2131820572;
        public static int about_version = 2131820573;
        public static int about_server = 2131820571;
        public static int title_setup = 2131820760;
        public static int title_settings = 2131820759;
        public static int title_printers = 2131820758;
        public static int title_maintenance = 2131820757;
        public static int agent_name = 2131820579;
        public static int hint_agent_name = 2131820610;
        public static int hint_central_url = 2131820611;
        public static int hint_garmenix_url = 2131820614;
        public static int hint_poll_interval = 2131820612;
        public static int hint_timeout = 2131820613;
        public static int action_test_connection = 2131820578;
        public static int action_save = 2131820577;
        public static int action_back = 2131820575;
        public static int action_add_printer = 2131820574;
        public static int action_continue = 2131820576;
        public static int status_running = 2131820755;
        public static int status_starting = 2131820756;
        public static int status_offline = 2131820754;
        public static int notif_channel_name = 2131820739;
        public static int notif_channel_desc = 2131820738;
        public static int notif_running = 2131820740;
        public static int notif_starting = 2131820741;
        public static int error_key_required = 2131820604;
        public static int error_url_required = 2131820605;

        private string() {}
    }

    public static final class layout {
        public static int activity_main = 2131427358;
        public static int sheet_main_menu = 2131427444;
        public static int item_printer = 2131427383;
        public static int activity_printers = 2131427360;
        public static int activity_maintenance = 2131427359;
        public static int activity_settings = 2131427362;
        public static int activity_logs = 2131427357;
        public static int activity_readiness = 2131427361;
        public static int activity_setup = 2131427363;
        public static int activity_discovery = 2131427356;
        public static int item_discovery = 2131427382;

        private layout() {}
    }

    public static final class menu {
        public static int main_menu = 2131558400;
        public static int printer_dashboard_menu = 2131558401;

        private menu() {}
    }
}
