package com.ixreno.debugger;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int ndef_kinds = 2130903040;
    }

    public static final class color {
        private color() {
        }

        public static int bg_card = 2131099681;
        public static int bg_card_pressed = 2131099682;
        public static int bg_log_panel = 2131099683;
        public static int bg_root = 2131099684;
        public static int brand_accent = 2131099685;
        public static int brand_blue = 2131099686;
        public static int brand_primary = 2131099687;
        public static int brand_primary_dark = 2131099688;
        public static int chip_characteristic = 2131099703;
        public static int chip_descriptor = 2131099704;
        public static int chip_service = 2131099705;
        public static int divider = 2131099748;
        public static int ic_launcher_background = 2131099755;
        public static int log_connect = 2131099756;
        public static int log_error = 2131099757;
        public static int log_info = 2131099758;
        public static int log_notify = 2131099759;
        public static int log_read = 2131099760;
        public static int log_text_dim = 2131099761;
        public static int log_write = 2131099762;
        public static int state_bad = 2131100433;
        public static int state_ok = 2131100434;
        public static int state_warn = 2131100435;
        public static int text_hint = 2131100442;
        public static int text_on_primary = 2131100443;
        public static int text_primary = 2131100444;
        public static int text_secondary = 2131100445;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 2131230841;
        public static int bg_log_overlay = 2131230842;
        public static int bg_log_panel = 2131230843;
        public static int chip_log_badge = 2131230852;
        public static int chip_log_dot = 2131230853;
        public static int chip_round = 2131230854;
        public static int chip_round_off = 2131230855;
        public static int ic_launcher_background = 2131230871;
        public static int ic_launcher_foreground = 2131230872;
    }

    public static final class id {
        private id() {
        }

        public static int bodyOverlay = 2131296349;
        public static int bondedContainer = 2131296350;
        public static int boxOverlayActions = 2131296356;
        public static int btnAddChar = 2131296357;
        public static int btnAddDesc = 2131296358;
        public static int btnAdv = 2131296359;
        public static int btnBtServer = 2131296360;
        public static int btnBulk = 2131296361;
        public static int btnConnClose = 2131296362;
        public static int btnDeleteChar = 2131296363;
        public static int btnDeleteDesc = 2131296364;
        public static int btnDiscoverable = 2131296365;
        public static int btnEditValue = 2131296366;
        public static int btnHceToggle = 2131296367;
        public static int btnIndicate = 2131296368;
        public static int btnNdefCardRandom = 2131296369;
        public static int btnNdefSave = 2131296370;
        public static int btnNfcSettings = 2131296371;
        public static int btnNotify = 2131296372;
        public static int btnOverlayClear = 2131296373;
        public static int btnOverlayCollapse = 2131296374;
        public static int btnQuickAdd = 2131296375;
        public static int btnScan = 2131296376;
        public static int btnSend = 2131296377;
        public static int btnServer = 2131296378;
        public static int btnSvcDelete = 2131296379;
        public static int btnSvcToggle = 2131296380;
        public static int cardBle = 2131296385;
        public static int cardClassicBt = 2131296386;
        public static int cardNfc = 2131296387;
        public static int cbAutoChar = 2131296389;
        public static int charDescs = 2131296398;
        public static int connContainer = 2131296411;
        public static int dotBtServer = 2131296446;
        public static int dotServer = 2131296447;
        public static int etBulkKb = 2131296471;
        public static int etCustomUuid = 2131296472;
        public static int etDeviceName = 2131296473;
        public static int etInterval = 2131296474;
        public static int etMtu = 2131296475;
        public static int etNdefContent = 2131296476;
        public static int etNdefLanguage = 2131296477;
        public static int etSend = 2131296478;
        public static int etSvcName = 2131296479;
        public static int etValue = 2131296480;
        public static int foundContainer = 2131296498;
        public static int gridProps = 2131296507;
        public static int logOverlay = 2131296545;
        public static int panelLog = 2131296645;
        public static int scrollViewConfig = 2131296683;
        public static int spAdvertiseMode = 2131296713;
        public static int spMaxConn = 2131296714;
        public static int spNdefDemo = 2131296715;
        public static int spNdefFault = 2131296716;
        public static int spNdefKind = 2131296717;
        public static int spPerm = 2131296718;
        public static int spPreset = 2131296719;
        public static int spQuickService = 2131296720;
        public static int spSendMode = 2131296721;
        public static int spTestData = 2131296722;
        public static int spTxPower = 2131296723;
        public static int spUuidPreset = 2131296724;
        public static int svcBody = 2131296748;
        public static int svcChars = 2131296749;
        public static int svcHeader = 2131296750;
        public static int swConnectable = 2131296751;
        public static int swEcho = 2131296752;
        public static int swIncludeName = 2131296753;
        public static int swIncludeTx = 2131296754;
        public static int swNdefWritable = 2131296755;
        public static int swPauseRead = 2131296756;
        public static int swPeriodic = 2131296757;
        public static int swRejectNew = 2131296758;
        public static int swSecure = 2131296759;
        public static int tilCustomUuid = 2131296790;
        public static int tilNdefLanguage = 2131296791;
        public static int tilValue = 2131296792;
        public static int toolbar = 2131296798;
        public static int treeContainer = 2131296812;
        public static int tvBleAvailability = 2131296814;
        public static int tvBleInfo = 2131296815;
        public static int tvBtConnCount = 2131296816;
        public static int tvBtInfo = 2131296817;
        public static int tvBtState = 2131296818;
        public static int tvCharName = 2131296819;
        public static int tvCharPerms = 2131296820;
        public static int tvCharProps = 2131296821;
        public static int tvCharUuid = 2131296822;
        public static int tvCharValue = 2131296823;
        public static int tvClassicBtAvailability = 2131296824;
        public static int tvConnCount = 2131296825;
        public static int tvConnPeer = 2131296826;
        public static int tvConnRssi = 2131296827;
        public static int tvConnStats = 2131296828;
        public static int tvDescName = 2131296829;
        public static int tvDescUuid = 2131296830;
        public static int tvDescValue = 2131296831;
        public static int tvDevMeta = 2131296832;
        public static int tvDevName = 2131296833;
        public static int tvEmptyBonded = 2131296834;
        public static int tvEmptyConns = 2131296835;
        public static int tvEmptyFound = 2131296836;
        public static int tvEmptyServices = 2131296837;
        public static int tvHceRole = 2131296838;
        public static int tvHceStatus = 2131296839;
        public static int tvLogBadge = 2131296840;
        public static int tvLogMsg = 2131296841;
        public static int tvLogTag = 2131296842;
        public static int tvNdefDemoDetails = 2131296843;
        public static int tvNdefDraft = 2131296844;
        public static int tvNdefPreview = 2131296845;
        public static int tvNdefSaved = 2131296846;
        public static int tvNfcAvailability = 2131296847;
        public static int tvOverlayCount = 2131296848;
        public static int tvOverlayEmpty = 2131296849;
        public static int tvOverlayTitle = 2131296850;
        public static int tvServerState = 2131296851;
        public static int tvSvcArrow = 2131296852;
        public static int tvSvcName = 2131296853;
        public static int tvSvcReg = 2131296854;
        public static int tvSvcUuid = 2131296855;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_ble_peripheral = 2131492892;
        public static int activity_classic_bt = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_nfc_emulator = 2131492895;
        public static int dialog_add_characteristic = 2131492912;
        public static int dialog_add_descriptor = 2131492913;
        public static int dialog_add_service = 2131492914;
        public static int dialog_value = 2131492915;
        public static int item_bt_connection = 2131492918;
        public static int item_bt_device = 2131492919;
        public static int item_gatt_characteristic = 2131492920;
        public static int item_gatt_descriptor = 2131492921;
        public static int item_gatt_service = 2131492922;
        public static int item_log = 2131492923;
        public static int view_log_overlay = 2131492985;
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

        public static int add = 2131755035;
        public static int add_characteristic = 2131755036;
        public static int add_descriptor = 2131755037;
        public static int add_service = 2131755038;
        public static int advertising = 2131755039;
        public static int app_name = 2131755041;
        public static int app_name_en = 2131755042;
        public static int ble_advertised_uuid_none = 2131755044;
        public static int ble_available = 2131755045;
        public static int ble_service_uuid_label = 2131755046;
        public static int ble_unavailable = 2131755047;
        public static int bt_available = 2131755054;
        public static int bt_disabled = 2131755055;
        public static int bt_not_available = 2131755056;
        public static int bt_turn_on = 2131755057;
        public static int bt_unavailable = 2131755058;
        public static int cancel = 2131755066;
        public static int clear = 2131755070;
        public static int collapse = 2131755072;
        public static int confirm = 2131755073;
        public static int connected_clients = 2131755074;
        public static int copy = 2131755075;
        public static int custom_uuid = 2131755076;
        public static int delete = 2131755077;
        public static int delete_characteristic = 2131755078;
        public static int delete_descriptor = 2131755079;
        public static int delete_service = 2131755080;
        public static int descriptor_auto_cccd_hint = 2131755081;
        public static int edit = 2131755082;
        public static int expand = 2131755085;
        public static int feature_ble_description = 2131755089;
        public static int feature_ble_title = 2131755090;
        public static int feature_bt_description = 2131755091;
        public static int feature_bt_title = 2131755092;
        public static int feature_nfc_description = 2131755093;
        public static int feature_nfc_title = 2131755094;
        public static int feature_open = 2131755095;
        public static int hce_available = 2131755096;
        public static int hce_copy_diagnostics = 2131755097;
        public static int hce_diagnostics_copied = 2131755098;
        public static int hce_log_empty = 2131755099;
        public static int hce_log_note = 2131755100;
        public static int hce_log_title = 2131755101;
        public static int hce_nfc_off = 2131755102;
        public static int hce_role_compat = 2131755103;
        public static int hce_role_inactive = 2131755104;
        public static int hce_role_listen_only = 2131755105;
        public static int hce_role_unavailable = 2131755106;
        public static int hce_running = 2131755107;
        public static int hce_service_description = 2131755108;
        public static int hce_settings = 2131755109;
        public static int hce_settings_unavailable = 2131755110;
        public static int hce_start = 2131755111;
        public static int hce_started_log = 2131755112;
        public static int hce_stop = 2131755113;
        public static int hce_stopped = 2131755114;
        public static int hce_subtitle = 2131755115;
        public static int hce_toggle_error = 2131755116;
        public static int hce_unsupported = 2131755117;
        public static int hce_usage = 2131755118;
        public static int hce_usage_title = 2131755119;
        public static int hce_waiting_nfc = 2131755120;
        public static int hint_device_name = 2131755122;
        public static int hint_mtu = 2131755123;
        public static int home_description = 2131755124;
        public static int home_features = 2131755125;
        public static int home_note = 2131755126;
        public static int home_subtitle = 2131755127;
        public static int home_title = 2131755128;
        public static int indicate = 2131755130;
        public static int initial_value = 2131755131;
        public static int log_badge_count = 2131755133;
        public static int log_overlay_collapse = 2131755134;
        public static int ndef_active_content = 2131755235;
        public static int ndef_active_written = 2131755236;
        public static int ndef_active_written_multi = 2131755237;
        public static int ndef_active_written_raw = 2131755238;
        public static int ndef_card_random = 2131755239;
        public static int ndef_content_hint = 2131755240;
        public static int ndef_demo_applied = 2131755241;
        public static int ndef_demo_details = 2131755242;
        public static int ndef_demo_hint = 2131755243;
        public static int ndef_demo_label = 2131755244;
        public static int ndef_demo_log = 2131755245;
        public static int ndef_demo_manual = 2131755246;
        public static int ndef_editor = 2131755247;
        public static int ndef_fault_label = 2131755248;
        public static int ndef_fault_log = 2131755249;
        public static int ndef_invalid_preview = 2131755250;
        public static int ndef_language_hint = 2131755251;
        public static int ndef_preview_title = 2131755252;
        public static int ndef_save = 2131755253;
        public static int ndef_save_log = 2131755254;
        public static int ndef_save_note = 2131755255;
        public static int ndef_saved = 2131755256;
        public static int ndef_saved_toast = 2131755257;
        public static int ndef_size = 2131755258;
        public static int ndef_type = 2131755259;
        public static int ndef_unsaved = 2131755260;
        public static int ndef_writable = 2131755261;
        public static int ndef_writable_off_log = 2131755262;
        public static int ndef_writable_on_log = 2131755263;
        public static int ndef_write_synced_log = 2131755264;
        public static int ndef_write_synced_multi_log = 2131755265;
        public static int ndef_write_unsupported_log = 2131755266;
        public static int ndef_written_toast = 2131755267;
        public static int no_characteristics = 2131755268;
        public static int no_descriptors = 2131755269;
        public static int no_logs = 2131755270;
        public static int no_services = 2131755271;
        public static int not_advertising = 2131755272;
        public static int notify = 2131755273;
        public static int perm_required = 2131755279;
        public static int permissions = 2131755280;
        public static int preset_uuid = 2131755281;
        public static int properties = 2131755282;
        public static int section_config = 2131755287;
        public static int section_gatt = 2131755288;
        public static int section_log = 2131755289;
        public static int section_profile = 2131755290;
        public static int server_running = 2131755291;
        public static int server_stopped = 2131755292;
        public static int start_advertising = 2131755295;
        public static int start_server = 2131755296;
        public static int stop_advertising = 2131755298;
        public static int stop_server = 2131755299;
    }

    public static final class style {
        private style() {
        }

        public static int FieldLabel = 2131820834;
        public static int GattActionButton = 2131820835;
        public static int GattPushButton = 2131820836;
        public static int OutlineButton = 2131820857;
        public static int PrimaryButton = 2131820872;
        public static int SectionTitle = 2131820890;
        public static int Theme_BLEDebugger = 2131821095;
    }

    public static final class xml {
        private xml() {
        }

        public static int apduservice = 2131951616;
    }
}
