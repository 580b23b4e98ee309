package com.dorralio.autoia;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689550;
        public static int channel_status_desc = 2131689566;
        public static int channel_status_name = 2131689567;
        public static int notif_service_title = 2131689733;
        public static int notif_service_active = 2131689731;
        public static int notif_service_idle = 2131689732;
        public static int notif_error_title = 2131689730;
        public static int state_ok = 2131689761;
        public static int state_error = 2131689760;
        public static int state_unknown = 2131689762;
        public static int state_warn = 2131689763;
        public static int main_subtitle = 2131689642;
        public static int main_title = 2131689643;
        public static int stat_notif_service = 2131689756;
        public static int stat_automation = 2131689752;
        public static int stat_server = 2131689759;
        public static int stat_sent = 2131689758;
        public static int stat_processed = 2131689757;
        public static int stat_errors = 2131689754;
        public static int stat_last_activity = 2131689755;
        public static int never = 2131689728;
        public static int stat_battery = 2131689753;
        public static int switch_label = 2131689766;
        public static int btn_test = 2131689564;
        public static int btn_history = 2131689562;
        public static int btn_advanced = 2131689559;
        public static int btn_config_server = 2131689561;
        public static int btn_battery = 2131689560;
        public static int btn_notif_perms = 2131689563;
        public static int api_title = 2131689545;
        public static int api_url_label = 2131689549;
        public static int api_url_hint = 2131689548;
        public static int api_token_label = 2131689547;
        public static int api_token_header_label = 2131689546;
        public static int api_method_label = 2131689533;
        public static int api_headers_label = 2131689530;
        public static int api_template_label = 2131689542;
        public static int api_message_field_label = 2131689532;
        public static int api_sender_placeholder_label = 2131689540;
        public static int api_template_hint = 2131689541;
        public static int api_sender_field_label = 2131689539;
        public static int api_reply_field_label = 2131689535;
        public static int api_content_type_label = 2131689525;
        public static int api_defaults = 2131689526;
        public static int api_save = 2131689536;
        public static int cancel = 2131689565;
        public static int api_test = 2131689543;
        public static int api_saved = 2131689537;
        public static int api_error_json = 2131689527;
        public static int api_error_url = 2131689529;
        public static int api_error_reply_field = 2131689528;
        public static int api_testing = 2131689544;
        public static int api_security_note = 2131689538;
        public static int api_include_sender = 2131689531;
        public static int api_connect_timeout = 2131689524;
        public static int api_read_timeout = 2131689534;
        public static int adv_title = 2131689522;
        public static int adv_reply_mode = 2131689516;
        public static int adv_reply_mode_auto = 2131689517;
        public static int adv_reply_mode_manual = 2131689518;
        public static int adv_only_private = 2131689513;
        public static int adv_ignore_groups = 2131689507;
        public static int adv_enable_business = 2131689501;
        public static int adv_enable_whatsapp = 2131689502;
        public static int adv_fallback_enabled = 2131689503;
        public static int adv_fallback_msg = 2131689504;
        public static int adv_foreground = 2131689505;
        public static int adv_self_name = 2131689520;
        public static int adv_ignored_senders = 2131689510;
        public static int adv_save = 2131689519;
        public static int adv_ignored_add_hint = 2131689508;
        public static int adv_add = 2131689500;
        public static int adv_pick_contact = 2131689514;
        public static int adv_remove = 2131689515;
        public static int adv_ignored_empty = 2131689509;
        public static int adv_history_max = 2131689506;
        public static int adv_min_interval = 2131689512;
        public static int adv_max_concurrency = 2131689511;
        public static int adv_self_name_hint = 2131689521;
        public static int diag_title = 2131689592;
        public static int diag_check_notif = 2131689581;
        public static int diag_check_connected = 2131689578;
        public static int diag_check_battery = 2131689576;
        public static int diag_check_internet = 2131689579;
        public static int diag_check_api = 2131689574;
        public static int diag_check_whatsapp = 2131689583;
        public static int diag_check_business = 2131689577;
        public static int diag_check_automation = 2131689575;
        public static int diag_check_post_notif = 2131689582;
        public static int diag_check_keystore = 2131689580;
        public static int diag_run = 2131689591;
        public static int diag_history = 2131689585;
        public static int diag_clear_log = 2131689584;
        public static int diag_instructions = 2131689586;
        public static int diag_instructions_body = 2131689587;
        public static int diag_open_settings = 2131689590;
        public static int diag_open_battery = 2131689589;
        public static int diag_open_app_settings = 2131689588;
        public static int action_stop_service = 2131689499;
        public static int history_title = 2131689604;
        public static int history_empty = 2131689602;
        public static int history_clear = 2131689600;
        public static int history_cleared = 2131689601;
        public static int history_filter_all = 2131689603;
        public static int perm_title = 2131689744;
        public static int perm_later = 2131689740;
        public static int perm_open = 2131689742;
        public static int perm_post_notif_body = 2131689743;
        public static int perm_notif_body = 2131689741;
        public static int lic_title = 2131689623;
        public static int lic_subtitle = 2131689622;
        public static int lic_verifying = 2131689625;
        public static int lic_verify = 2131689624;
        public static int lic_activating = 2131689608;
        public static int lic_activate = 2131689607;
        public static int lic_enter_key = 2131689611;
        public static int lic_label = 2131689615;
        public static int lic_status_active = 2131689620;
        public static int lic_expiry = 2131689613;
        public static int lic_days_left = 2131689610;
        public static int lic_status_lifetime = 2131689621;
        public static int lic_notify_title = 2131689619;
        public static int lic_warn_expiring = 2131689626;
        public static int lic_key_hint = 2131689614;
        public static int lic_contact = 2131689609;
        public static int lic_enter_key_hint = 2131689612;
        public static int lic_no_key_title = 2131689617;
        public static int lic_no_key_body = 2131689616;
        public static int lic_note = 2131689618;
        public static int back = 2131689552;
        public static int close = 2131689572;
        public static int ok = 2131689734;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034216;
        public static int red = 2131034851;
        public static int blue = 2131034148;
        public static int green = 2131034210;
        public static int green_soft = 2131034213;
        public static int green_glow = 2131034212;
        public static int green_dim = 2131034211;
        public static int bg = 2131034146;
        public static int bg_elevated = 2131034147;
        public static int card = 2131034158;
        public static int card_stroke = 2131034159;
        public static int text_primary = 2131034866;
        public static int text_secondary = 2131034867;
        public static int text_muted = 2131034865;
        public static int amber = 2131034139;
        public static int btn_outline = 2131034155;
        public static int switch_track_off = 2131034864;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_autoia = 2131165341;
        public static int dot_ok = 2131165324;
        public static int dot_warn = 2131165325;
        public static int dot_error = 2131165322;
        public static int dot_neutral = 2131165323;
        public static int bg_card = 2131165305;
        public static int bg_input = 2131165307;
        public static int bg_switch_panel = 2131165308;
        public static int bg_header = 2131165306;
        public static int ic_back = 2131165328;
        public static int ic_launcher_foreground = 2131165332;
    }

    public static final class dimen {
        private dimen() {}
        public static int screen_pad = 2131100423;
        public static int card_radius = 2131099730;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427361;
        public static int view_toolbar = 2131427461;
        public static int activity_api_config = 2131427358;
        public static int activity_advanced = 2131427357;
        public static int activity_diagnostic = 2131427359;
        public static int activity_history = 2131427360;
        public static int item_check = 2131427380;
        public static int item_log = 2131427382;
        public static int item_history = 2131427381;
        public static int item_stat = 2131427383;
        public static int activity_activation = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int btnRun = 2131230836;
        public static int logText = 2131231033;
        public static int logTime = 2131231034;
        public static int chkLabel = 2131230871;
        public static int chkAutomation = 2131230864;
        public static int chkNotif = 2131230872;
        public static int chkPostNotif = 2131230873;
        public static int chkConnected = 2131230867;
        public static int chkBattery = 2131230865;
        public static int chkInternet = 2131230869;
        public static int chkApi = 2131230863;
        public static int chkKeystore = 2131230870;
        public static int chkWhatsapp = 2131230875;
        public static int chkBusiness = 2131230866;
        public static int chkDot = 2131230868;
        public static int chkValue = 2131230874;
        public static int statDot = 2131231229;
        public static int statValue = 2131231231;
        public static int statLabel = 2131231230;
        public static int recyclerLog = 2131231147;
        public static int btnHistory = 2131230830;
        public static int btnClearLog = 2131230825;
        public static int radioAuto = 2131231142;
        public static int radioManual = 2131231143;
        public static int groupReplyMode = 2131230989;
        public static int swOnlyPrivate = 2131231243;
        public static int swIgnoreGroups = 2131231242;
        public static int swBusiness = 2131231239;
        public static int swWhatsapp = 2131231244;
        public static int swFallback = 2131231240;
        public static int editFallback = 2131230938;
        public static int swForeground = 2131231241;
        public static int editSelfName = 2131230948;
        public static int ignoredEmpty = 2131231005;
        public static int ignoredList = 2131231006;
        public static int btnAddIgnored = 2131230820;
        public static int editIgnoredAdd = 2131230941;
        public static int btnPickContact = 2131230835;
        public static int editHistoryMax = 2131230940;
        public static int editMinInterval = 2131230944;
        public static int editConcurrency = 2131230935;
        public static int btnSave = 2131230837;
        public static int dot = 2131230920;
        public static int textReply = 2131231270;
        public static int textPromo = 2131231269;
        public static int textEmpty = 2131231265;
        public static int textError = 2131231267;
        public static int textSource = 2131231272;
        public static int textStatus = 2131231276;
        public static int textSender = 2131231271;
        public static int textTime = 2131231277;
        public static int textMessage = 2131231268;
        public static int recycler = 2131231146;
        public static int btnClear = 2131230824;
        public static int editUrl = 2131230953;
        public static int errorUrl = 2131230963;
        public static int editToken = 2131230951;
        public static int editTokenHeader = 2131230952;
        public static int editHeaders = 2131230939;
        public static int spinnerMethod = 2131231214;
        public static int editPlaceholder = 2131230945;
        public static int editTemplate = 2131230950;
        public static int editMessageField = 2131230943;
        public static int errorTemplate = 2131230962;
        public static int editSenderField = 2131230949;
        public static int editReplyField = 2131230947;
        public static int errorReplyField = 2131230961;
        public static int editContentType = 2131230937;
        public static int btnDefaults = 2131230828;
        public static int btnTest = 2131230838;
        public static int editConnectTimeout = 2131230936;
        public static int editReadTimeout = 2131230946;
        public static int labelIncludeSender = 2131231019;
        public static int switchIncludeSender = 2131231246;
        public static int btnBack = 2131230822;
        public static int textAutomationState = 2131231264;
        public static int switchAutomation = 2131231245;
        public static int cardServer = 2131230851;
        public static int btnConfigServer = 2131230826;
        public static int btnBattery = 2131230823;
        public static int btnNotificationAccess = 2131230831;
        public static int btnAdvanced = 2131230821;
        public static int btnDiagnostic = 2131230829;
        public static int toolbarTitle = 2131231293;
        public static int cardNotification = 2131230848;
        public static int cardAutomation = 2131230844;
        public static int cardBattery = 2131230845;
        public static int cardSent = 2131230850;
        public static int cardProcessed = 2131230849;
        public static int cardErrors = 2131230846;
        public static int cardLastActivity = 2131230847;
        public static int btnOpenNotifSettings = 2131230834;
        public static int btnOpenAppSettings = 2131230832;
        public static int btnOpenBattery = 2131230833;
        public static int btnActivate = 2131230819;
        public static int licenseValue = 2131231026;
        public static int licenseExpiry = 2131231025;
        public static int btnVerifyLicense = 2131230839;
        public static int btnContact = 2131230827;
        public static int editKey = 2131230942;
    }

    public static final class style {
        private style() {}
        public static int Theme_AutoIA = 2131755583;
        public static int CardSurface = 2131755292;
        public static int AutoButton = 2131755017;
        public static int SectionTitle = 2131755379;
        public static int FieldLabel = 2131755296;
        public static int AutoInput = 2131755018;
        public static int StatValue = 2131755440;
        public static int StatLabel = 2131755439;
        public static int ToolbarTitle = 2131755775;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
