package app.elsalor.messenger.feature.settings;

public final class R {
  private R() {
  }

  public static final class plurals {
    public static int cache_files_in_cache = 0x7f0f0001;

    public static int cache_files_label = 0x7f0f0002;

    private plurals() {
    }
  }

  public static final class string {
    public static int account_add = 0x7f11001b;

    public static int account_added = 0x7f11001c;

    public static int account_badge = 0x7f11001d;

    public static int account_blocked = 0x7f11001e;

    public static int account_blocked_empty = 0x7f11001f;

    public static int account_call_vibration = 0x7f110020;

    public static int account_cancel = 0x7f110021;

    public static int account_categories = 0x7f110022;

    public static int account_contact_audience = 0x7f110023;

    public static int account_contacts_empty = 0x7f110024;

    public static int account_content = 0x7f110025;

    public static int account_dm = 0x7f110026;

    public static int account_everyone = 0x7f110027;

    public static int account_from = 0x7f110028;

    public static int account_groups_channels = 0x7f110029;

    public static int account_incoming_calls = 0x7f11002a;

    public static int account_invites = 0x7f11002b;

    public static int account_last_seen = 0x7f11002c;

    public static int account_mentions = 0x7f11002d;

    public static int account_message_vibration = 0x7f11002e;

    public static int account_missed_calls = 0x7f11002f;

    public static int account_my_contacts = 0x7f110030;

    public static int account_no_results = 0x7f110031;

    public static int account_nobody = 0x7f110032;

    public static int account_online = 0x7f110033;

    public static int account_open_denied = 0x7f110034;

    public static int account_people = 0x7f110035;

    public static int account_preview = 0x7f110036;

    public static int account_privacy = 0x7f110037;

    public static int account_quiet = 0x7f110038;

    public static int account_quiet_invalid = 0x7f110039;

    public static int account_reactions = 0x7f11003a;

    public static int account_read_receipts = 0x7f11003b;

    public static int account_remove_contact = 0x7f11003c;

    public static int account_request_error = 0x7f11003d;

    public static int account_retry = 0x7f11003e;

    public static int account_save = 0x7f11003f;

    public static int account_search = 0x7f110040;

    public static int account_search_results = 0x7f110041;

    public static int account_sender = 0x7f110042;

    public static int account_this_device = 0x7f110043;

    public static int account_timezone = 0x7f110044;

    public static int account_unblock = 0x7f110045;

    public static int account_until = 0x7f110046;

    public static int account_visibility = 0x7f110047;

    public static int account_write = 0x7f110048;

    public static int account_writers = 0x7f110049;

    public static int appearance_accent_amber = 0x7f110052;

    public static int appearance_accent_blue = 0x7f110053;

    public static int appearance_accent_copper = 0x7f110054;

    public static int appearance_accent_graphite = 0x7f110055;

    public static int appearance_accent_indigo = 0x7f110056;

    public static int appearance_accent_moss = 0x7f110057;

    public static int appearance_accent_pink = 0x7f110058;

    public static int appearance_accent_preview_button = 0x7f110059;

    public static int appearance_accent_preview_incoming = 0x7f11005a;

    public static int appearance_accent_preview_outgoing = 0x7f11005b;

    public static int appearance_accent_teal = 0x7f11005c;

    public static int appearance_accent_violet = 0x7f11005d;

    public static int appearance_auto_night = 0x7f11005e;

    public static int appearance_auto_night_sublabel = 0x7f11005f;

    public static int appearance_chat_color = 0x7f110060;

    public static int appearance_chat_color_default = 0x7f110061;

    public static int appearance_chat_wallpaper = 0x7f110062;

    public static int appearance_section_app_color = 0x7f110063;

    public static int appearance_section_chat_background = 0x7f110064;

    public static int appearance_section_text_size = 0x7f110065;

    public static int appearance_section_theme = 0x7f110066;

    public static int appearance_text_large = 0x7f110067;

    public static int appearance_text_normal = 0x7f110068;

    public static int appearance_text_preview = 0x7f110069;

    public static int appearance_text_small = 0x7f11006a;

    public static int appearance_theme_dark = 0x7f11006b;

    public static int appearance_theme_light = 0x7f11006c;

    public static int appearance_theme_night = 0x7f11006d;

    public static int appearance_theme_sepia = 0x7f11006e;

    public static int appearance_theme_system = 0x7f11006f;

    public static int appearance_title = 0x7f110070;

    public static int cache_age_30_days = 0x7f110093;

    public static int cache_age_7_days = 0x7f110094;

    public static int cache_age_90_days = 0x7f110095;

    public static int cache_age_never = 0x7f110096;

    public static int cache_auto_clean = 0x7f110097;

    public static int cache_clear = 0x7f110098;

    public static int cache_clear_all = 0x7f110099;

    public static int cache_clear_confirm_message = 0x7f11009a;

    public static int cache_clear_confirm_title = 0x7f11009b;

    public static int cache_clear_with_size = 0x7f11009c;

    public static int cache_kind_audio = 0x7f11009d;

    public static int cache_kind_document = 0x7f11009e;

    public static int cache_kind_image = 0x7f11009f;

    public static int cache_kind_other = 0x7f1100a0;

    public static int cache_kind_stats = 0x7f1100a1;

    public static int cache_kind_sticker = 0x7f1100a2;

    public static int cache_kind_video = 0x7f1100a3;

    public static int cache_kind_voice = 0x7f1100a4;

    public static int cache_load_failed_message = 0x7f1100a5;

    public static int cache_load_failed_title = 0x7f1100a6;

    public static int cache_loading_message = 0x7f1100a7;

    public static int cache_loading_title = 0x7f1100a8;

    public static int cache_max_age = 0x7f1100a9;

    public static int cache_max_size = 0x7f1100aa;

    public static int cache_no_limit = 0x7f1100ab;

    public static int cache_section_media = 0x7f1100ac;

    public static int cache_section_settings = 0x7f1100ad;

    public static int cache_show_all = 0x7f1100ae;

    public static int cache_size_1gb = 0x7f1100af;

    public static int cache_size_256mb = 0x7f1100b0;

    public static int cache_size_2gb = 0x7f1100b1;

    public static int cache_size_512mb = 0x7f1100b2;

    public static int cache_storage_title = 0x7f1100b3;

    public static int cache_title = 0x7f1100b4;

    public static int cache_update_failed_message = 0x7f1100b5;

    public static int cache_update_failed_title = 0x7f1100b6;

    public static int cache_used_of = 0x7f1100b7;

    public static int cache_wifi_only = 0x7f1100b8;

    public static int calls_lock_screen = 0x7f11018a;

    public static int calls_lock_screen_allowed = 0x7f11018b;

    public static int calls_lock_screen_denied = 0x7f11018c;

    public static int calls_lock_screen_explanation = 0x7f11018d;

    public static int calls_lock_screen_later = 0x7f11018e;

    public static int calls_lock_screen_open_settings = 0x7f11018f;

    public static int change_password_body = 0x7f11019a;

    public static int change_password_cancel = 0x7f11019b;

    public static int change_password_confirm_label = 0x7f11019c;

    public static int change_password_current_incorrect = 0x7f11019d;

    public static int change_password_current_label = 0x7f11019e;

    public static int change_password_min_six_chars = 0x7f11019f;

    public static int change_password_new_label = 0x7f1101a0;

    public static int change_password_passwords_mismatch = 0x7f1101a1;

    public static int change_password_save = 0x7f1101a2;

    public static int change_password_success_toast = 0x7f1101a3;

    public static int change_password_title = 0x7f1101a4;

    public static int common_back = 0x7f1102b8;

    public static int common_cancel = 0x7f1102b9;

    public static int common_clear = 0x7f1102ba;

    public static int common_edit = 0x7f1102bb;

    public static int common_none = 0x7f1102cb;

    public static int common_not_specified = 0x7f1102cc;

    public static int common_off = 0x7f1102cd;

    public static int common_save = 0x7f1102cf;

    public static int common_soon_badge = 0x7f1102d2;

    public static int common_unknown = 0x7f1102d3;

    public static int contacts_actions = 0x7f1102d5;

    public static int contacts_auto = 0x7f1102d6;

    public static int contacts_check = 0x7f1102d7;

    public static int contacts_choose_file = 0x7f1102d8;

    public static int contacts_confirm = 0x7f1102d9;

    public static int contacts_conflict = 0x7f1102da;

    public static int contacts_consent = 0x7f1102db;

    public static int contacts_continue = 0x7f1102dc;

    public static int contacts_country = 0x7f1102dd;

    public static int contacts_deleted = 0x7f1102de;

    public static int contacts_deleted_empty = 0x7f1102df;

    public static int contacts_discovery = 0x7f1102e0;

    public static int contacts_existing = 0x7f1102e1;

    public static int contacts_file = 0x7f1102e2;

    public static int contacts_has_match = 0x7f1102e3;

    public static int contacts_import = 0x7f1102e4;

    public static int contacts_in_elsalor = 0x7f1102e5;

    public static int contacts_invalid = 0x7f1102e6;

    public static int contacts_invalid_count = 0x7f1102e7;

    public static int contacts_invite = 0x7f1102e8;

    public static int contacts_invite_text = 0x7f1102e9;

    public static int contacts_match = 0x7f1102ea;

    public static int contacts_match_email = 0x7f1102eb;

    public static int contacts_match_phone = 0x7f1102ec;

    public static int contacts_match_username = 0x7f1102ed;

    public static int contacts_menu = 0x7f1102ee;

    public static int contacts_new = 0x7f1102ef;

    public static int contacts_no_candidates = 0x7f1102f0;

    public static int contacts_no_results = 0x7f1102f1;

    public static int contacts_not_found = 0x7f1102f2;

    public static int contacts_pending = 0x7f1102f3;

    public static int contacts_permission_denied = 0x7f1102f4;

    public static int contacts_phone = 0x7f1102f5;

    public static int contacts_possible = 0x7f1102f7;

    public static int contacts_reject = 0x7f1102f8;

    public static int contacts_rename = 0x7f1102f9;

    public static int contacts_restore = 0x7f1102fa;

    public static int contacts_search_error = 0x7f1102fb;

    public static int contacts_sync_now = 0x7f1102fc;

    public static int contacts_unavailable = 0x7f1102fd;

    public static int contacts_waiting = 0x7f1102fe;

    public static int crop_avatar = 0x7f1102ff;

    public static int crop_done = 0x7f110300;

    public static int crop_down = 0x7f110301;

    public static int crop_hint = 0x7f110302;

    public static int crop_image = 0x7f110303;

    public static int crop_left = 0x7f110304;

    public static int crop_load_failed = 0x7f110305;

    public static int crop_loading = 0x7f110306;

    public static int crop_reset = 0x7f110307;

    public static int crop_retry = 0x7f110308;

    public static int crop_right = 0x7f110309;

    public static int crop_rotate = 0x7f11030a;

    public static int crop_save_avatar = 0x7f11030b;

    public static int crop_save_failed = 0x7f11030c;

    public static int crop_save_wallpaper = 0x7f11030d;

    public static int crop_try_image = 0x7f11030e;

    public static int crop_up = 0x7f11030f;

    public static int crop_wallpaper = 0x7f110310;

    public static int crop_zoom = 0x7f110311;

    public static int crop_zoom_in = 0x7f110312;

    public static int crop_zoom_out = 0x7f110313;

    public static int help_archive = 0x7f11044a;

    public static int help_archive_text = 0x7f11044b;

    public static int help_calls = 0x7f11044c;

    public static int help_calls_text = 0x7f11044d;

    public static int help_keys = 0x7f11044e;

    public static int help_keys_text = 0x7f11044f;

    public static int help_send = 0x7f110450;

    public static int help_send_text = 0x7f110451;

    public static int help_sessions = 0x7f110452;

    public static int help_sessions_text = 0x7f110453;

    public static int language_all_languages = 0x7f110456;

    public static int language_always_show_original = 0x7f110457;

    public static int language_app_language_caption = 0x7f110458;

    public static int language_clear_search = 0x7f110459;

    public static int language_english_english_name = 0x7f11045a;

    public static int language_english_native_name = 0x7f11045b;

    public static int language_english_region = 0x7f11045c;

    public static int language_english_search_tokens = 0x7f11045d;

    public static int language_help_translate = 0x7f11045e;

    public static int language_no_results = 0x7f11045f;

    public static int language_preview_header = 0x7f110460;

    public static int language_preview_source = 0x7f110461;

    public static int language_preview_translated_label = 0x7f110462;

    public static int language_preview_translated_text = 0x7f110463;

    public static int language_results_count = 0x7f110464;

    public static int language_row_summary = 0x7f110465;

    public static int language_russian_english_name = 0x7f110466;

    public static int language_russian_native_name = 0x7f110467;

    public static int language_russian_region = 0x7f110468;

    public static int language_russian_search_tokens = 0x7f110469;

    public static int language_search_placeholder = 0x7f11046a;

    public static int language_section_translate_messages = 0x7f11046b;

    public static int language_show_translate_button = 0x7f11046c;

    public static int language_show_translate_button_sublabel = 0x7f11046d;

    public static int language_system_english_name = 0x7f11046e;

    public static int language_system_native_name = 0x7f11046f;

    public static int language_system_region = 0x7f110470;

    public static int language_system_search_tokens = 0x7f110471;

    public static int language_title = 0x7f110472;

    public static int language_translate_to = 0x7f110473;

    public static int management_all = 0x7f1104cc;

    public static int management_attachment = 0x7f1104cd;

    public static int management_audio = 0x7f1104ce;

    public static int management_chat = 0x7f1104cf;

    public static int management_choose_owner = 0x7f1104d0;

    public static int management_confirm = 0x7f1104d1;

    public static int management_confirm_logout = 0x7f1104d2;

    public static int management_confirm_others = 0x7f1104d3;

    public static int management_confirm_session = 0x7f1104d4;

    public static int management_continue = 0x7f1104d5;

    public static int management_current = 0x7f1104d6;

    public static int management_current_session = 0x7f1104d7;

    public static int management_delete = 0x7f1104d8;

    public static int management_documents = 0x7f1104d9;

    public static int management_end_session = 0x7f1104da;

    public static int management_file_source = 0x7f1104db;

    public static int management_files = 0x7f1104dc;

    public static int management_files_empty = 0x7f1104dd;

    public static int management_google = 0x7f1104de;

    public static int management_google_confirmed = 0x7f1104df;

    public static int management_identity = 0x7f1104e0;

    public static int management_irreversible = 0x7f1104e1;

    public static int management_last_seen = 0x7f1104e2;

    public static int management_logout = 0x7f1104e3;

    public static int management_more = 0x7f1104e4;

    public static int management_other = 0x7f1104e5;

    public static int management_password = 0x7f1104e6;

    public static int management_photos = 0x7f1104e7;

    public static int management_rate_limited = 0x7f1104e8;

    public static int management_revoke_others = 0x7f1104e9;

    public static int management_sessions = 0x7f1104ea;

    public static int management_sessions_empty = 0x7f1104eb;

    public static int management_source = 0x7f1104ec;

    public static int management_today = 0x7f1104ed;

    public static int management_transfer = 0x7f1104ee;

    public static int management_transfer_changed = 0x7f1104ef;

    public static int management_type_delete = 0x7f1104f0;

    public static int management_video = 0x7f1104f1;

    public static int management_wrong_credential = 0x7f1104f2;

    public static int management_yesterday = 0x7f1104f3;

    public static int notifications_android_allowed = 0x7f1104fa;

    public static int notifications_android_blocked = 0x7f1104fb;

    public static int notifications_android_settings = 0x7f1104fc;

    public static int notifications_call_sound = 0x7f1104fd;

    public static int notifications_channels_blocked = 0x7f1104fe;

    public static int notifications_incoming_calls = 0x7f1104ff;

    public static int notifications_message_preview = 0x7f110500;

    public static int notifications_message_sound = 0x7f110501;

    public static int notifications_push = 0x7f110502;

    public static int notifications_schedule = 0x7f110503;

    public static int notifications_section_calls = 0x7f110504;

    public static int notifications_section_channels = 0x7f110505;

    public static int notifications_section_dnd = 0x7f110506;

    public static int notifications_section_groups = 0x7f110507;

    public static int notifications_section_messages = 0x7f110508;

    public static int notifications_show_preview = 0x7f110509;

    public static int notifications_sound = 0x7f11050a;

    public static int notifications_title = 0x7f11050b;

    public static int notifications_vibration = 0x7f11050c;

    public static int profile_auth_google_password = 0x7f11050f;

    public static int profile_auth_password = 0x7f110510;

    public static int profile_auth_provider = 0x7f110511;

    public static int profile_avatar_update_failed = 0x7f110512;

    public static int profile_avatar_updated = 0x7f110513;

    public static int profile_bio_label = 0x7f110514;

    public static int profile_change_avatar = 0x7f110515;

    public static int profile_copy_link = 0x7f110516;

    public static int profile_e2ee = 0x7f110517;

    public static int profile_e2ee_active = 0x7f110518;

    public static int profile_e2ee_not_configured = 0x7f110519;

    public static int profile_field_bio = 0x7f11051a;

    public static int profile_field_email = 0x7f11051b;

    public static int profile_field_name = 0x7f11051c;

    public static int profile_field_phone = 0x7f11051d;

    public static int profile_key_backup = 0x7f11051f;

    public static int profile_key_backup_available = 0x7f110520;

    public static int profile_key_backup_none = 0x7f110521;

    public static int profile_link_copied = 0x7f110522;

    public static int profile_logout = 0x7f110523;

    public static int profile_name_empty_error = 0x7f110524;

    public static int profile_online_status = 0x7f110525;

    public static int profile_phone_label = 0x7f110526;

    public static int profile_quick_reaction = 0x7f110527;

    public static int profile_quick_reaction_off = 0x7f110528;

    public static int profile_quick_reaction_updated = 0x7f110529;

    public static int profile_save = 0x7f11052a;

    public static int profile_saved = 0x7f11052b;

    public static int profile_section_account = 0x7f11052c;

    public static int profile_section_linked_devices = 0x7f11052d;

    public static int profile_section_reactions = 0x7f11052e;

    public static int profile_section_security = 0x7f11052f;

    public static int profile_title = 0x7f110530;

    public static int profile_username_label = 0x7f110531;

    public static int quiet_device_timezone = 0x7f11054a;

    public static int quiet_search_timezone = 0x7f11054b;

    public static int security_action_failed = 0x7f110567;

    public static int security_add_password = 0x7f110568;

    public static int security_backup = 0x7f110569;

    public static int security_backup_created = 0x7f11056a;

    public static int security_backup_linked_to_login = 0x7f11056b;

    public static int security_backup_not_created = 0x7f11056c;

    public static int security_backup_protected = 0x7f11056d;

    public static int security_backup_separate_cloud = 0x7f11056e;

    public static int security_change_cloud_title = 0x7f11056f;

    public static int security_change_login_title = 0x7f110570;

    public static int security_change_password = 0x7f110571;

    public static int security_change_password_button = 0x7f110572;

    public static int security_close = 0x7f110573;

    public static int security_cloud_backup_legacy_warning = 0x7f110574;

    public static int security_cloud_form_help = 0x7f110575;

    public static int security_cloud_password_created_toast = 0x7f110576;

    public static int security_cloud_password_hint = 0x7f110577;

    public static int security_cloud_password_label = 0x7f110578;

    public static int security_cloud_password_updated_toast = 0x7f110579;

    public static int security_confirm_cloud_password_label = 0x7f11057a;

    public static int security_confirm_password_label = 0x7f11057b;

    public static int security_create_cloud_password = 0x7f11057c;

    public static int security_current_cloud_password_label = 0x7f11057d;

    public static int security_current_login_password_label = 0x7f11057e;

    public static int security_current_password_label = 0x7f11057f;

    public static int security_device_key = 0x7f110580;

    public static int security_device_key_available = 0x7f110581;

    public static int security_device_key_missing = 0x7f110582;

    public static int security_e2ee_key_restored_toast = 0x7f110583;

    public static int security_email_label = 0x7f110584;

    public static int security_email_profile_help = 0x7f110585;

    public static int security_enter_cloud_password = 0x7f110586;

    public static int security_enter_current_key_password = 0x7f110587;

    public static int security_enter_current_password = 0x7f110588;

    public static int security_fill_all_fields = 0x7f110589;

    public static int security_hide_password = 0x7f11058a;

    public static int security_key_details_body = 0x7f11058b;

    public static int security_key_details_title = 0x7f11058c;

    public static int security_key_on_this_device = 0x7f11058d;

    public static int security_legacy_body = 0x7f11058e;

    public static int security_legacy_title = 0x7f11058f;

    public static int security_linked_account_warning = 0x7f110590;

    public static int security_login_blocked_title = 0x7f110591;

    public static int security_login_form_help = 0x7f110592;

    public static int security_login_method = 0x7f110593;

    public static int security_login_migrate_first = 0x7f110594;

    public static int security_login_section = 0x7f110595;

    public static int security_login_set = 0x7f110596;

    public static int security_login_unset = 0x7f110597;

    public static int security_messages_help = 0x7f110598;

    public static int security_messages_section = 0x7f110599;

    public static int security_min_chars_error = 0x7f11059a;

    public static int security_missing_key_title = 0x7f11059b;

    public static int security_new_cloud_password_label = 0x7f11059c;

    public static int security_new_password_label = 0x7f11059d;

    public static int security_no_email_help = 0x7f11059e;

    public static int security_no_recovery_body = 0x7f11059f;

    public static int security_no_recovery_title = 0x7f1105a0;

    public static int security_overview_legacy = 0x7f1105a1;

    public static int security_overview_ready = 0x7f1105a2;

    public static int security_overview_ready_body = 0x7f1105a3;

    public static int security_overview_restore = 0x7f1105a4;

    public static int security_overview_restore_body = 0x7f1105a5;

    public static int security_overview_setup = 0x7f1105a6;

    public static int security_overview_setup_body = 0x7f1105a7;

    public static int security_password_added = 0x7f1105a8;

    public static int security_password_added_toast = 0x7f1105a9;

    public static int security_password_changed_toast = 0x7f1105aa;

    public static int security_password_not_added = 0x7f1105ab;

    public static int security_passwords_mismatch = 0x7f1105ac;

    public static int security_public_key = 0x7f1105ad;

    public static int security_public_key_active = 0x7f1105ae;

    public static int security_public_key_not_configured = 0x7f1105af;

    public static int security_recovery_help = 0x7f1105b0;

    public static int security_restore_body = 0x7f1105b1;

    public static int security_restore_key_from_backup = 0x7f1105b2;

    public static int security_restore_key_label = 0x7f1105b3;

    public static int security_restore_key_on_device = 0x7f1105b4;

    public static int security_restore_legacy_body = 0x7f1105b5;

    public static int security_save_cloud_password = 0x7f1105b6;

    public static int security_section_cloud_e2ee = 0x7f1105b7;

    public static int security_section_cloud_e2ee_body = 0x7f1105b8;

    public static int security_section_login_password = 0x7f1105b9;

    public static int security_section_login_password_body = 0x7f1105ba;

    public static int security_section_recovery = 0x7f1105bb;

    public static int security_section_recovery_body = 0x7f1105bc;

    public static int security_set_password_label = 0x7f1105bd;

    public static int security_setup_cloud_password = 0x7f1105be;

    public static int security_show_password = 0x7f1105bf;

    public static int security_status = 0x7f1105c0;

    public static int security_switch_to_cloud_password = 0x7f1105c1;

    public static int security_title = 0x7f1105c2;

    public static int security_update_cloud_password = 0x7f1105c3;

    public static int security_with_email_help = 0x7f1105c4;

    public static int settings_debug_push_calls = 0x7f1105cc;

    public static int settings_language_default_label = 0x7f1105cd;

    public static int settings_loading_message = 0x7f1105ce;

    public static int settings_loading_title = 0x7f1105cf;

    public static int settings_logout = 0x7f1105d0;

    public static int settings_return_to_call = 0x7f1105d1;

    public static int settings_section_about = 0x7f1105d2;

    public static int settings_section_accessibility = 0x7f1105d3;

    public static int settings_section_appearance = 0x7f1105d4;

    public static int settings_section_help = 0x7f1105d5;

    public static int settings_section_language = 0x7f1105d6;

    public static int settings_section_notifications = 0x7f1105d7;

    public static int settings_section_security = 0x7f1105d8;

    public static int settings_section_storage = 0x7f1105d9;

    public static int settings_title = 0x7f1105da;

    public static int visual_accessibility_open = 0x7f110607;

    public static int visual_android = 0x7f110608;

    public static int visual_background = 0x7f110609;

    public static int visual_blue = 0x7f11060a;

    public static int visual_bug = 0x7f11060b;

    public static int visual_choose_image = 0x7f11060c;

    public static int visual_contrast = 0x7f11060d;

    public static int visual_contrast_hint = 0x7f11060e;

    public static int visual_graphite = 0x7f11060f;

    public static int visual_licenses = 0x7f110610;

    public static int visual_licenses_unavailable = 0x7f110611;

    public static int visual_lilac = 0x7f110612;

    public static int visual_mint = 0x7f110613;

    public static int visual_motion = 0x7f110614;

    public static int visual_motion_hint = 0x7f110615;

    public static int visual_open_failed = 0x7f110616;

    public static int visual_profile_failed = 0x7f110617;

    public static int visual_remove_wallpaper = 0x7f110618;

    public static int visual_reset_background = 0x7f110619;

    public static int visual_sample_incoming = 0x7f11061a;

    public static int visual_sample_outgoing = 0x7f11061b;

    public static int visual_sand = 0x7f11061c;

    public static int visual_security = 0x7f11061d;

    public static int visual_selected = 0x7f11061e;

    public static int visual_site = 0x7f11061f;

    public static int visual_system_font = 0x7f110620;

    public static int visual_text = 0x7f110621;

    public static int visual_text_example = 0x7f110622;

    public static int visual_text_hint = 0x7f110623;

    public static int visual_text_size = 0x7f110624;

    public static int visual_update = 0x7f110625;

    public static int wallpaper_account = 0x7f110626;

    public static int wallpaper_account_hint = 0x7f110627;

    public static int wallpaper_apply_account = 0x7f110628;

    public static int wallpaper_both = 0x7f110629;

    public static int wallpaper_both_hint = 0x7f11062a;

    public static int wallpaper_changed_peer = 0x7f11062b;

    public static int wallpaper_changed_you = 0x7f11062c;

    public static int wallpaper_chat = 0x7f11062d;

    public static int wallpaper_chat_hint = 0x7f11062e;

    public static int wallpaper_conflict = 0x7f11062f;

    public static int wallpaper_crop_photo = 0x7f110630;

    public static int wallpaper_device = 0x7f110631;

    public static int wallpaper_device_hint = 0x7f110632;

    public static int wallpaper_device_reset_hint = 0x7f110633;

    public static int wallpaper_file_hint = 0x7f110638;

    public static int wallpaper_forbidden = 0x7f110639;

    public static int wallpaper_image_error = 0x7f11063a;

    public static int wallpaper_inherit = 0x7f11063b;

    public static int wallpaper_install = 0x7f11063c;

    public static int wallpaper_keep_draft = 0x7f11063d;

    public static int wallpaper_load_error = 0x7f11063e;

    public static int wallpaper_local_available = 0x7f11063f;

    public static int wallpaper_only_me = 0x7f110640;

    public static int wallpaper_only_me_hint = 0x7f110641;

    public static int wallpaper_profile_hint = 0x7f110642;

    public static int wallpaper_refresh_error = 0x7f110643;

    public static int wallpaper_reset_hint = 0x7f110644;

    public static int wallpaper_reset_who = 0x7f110645;

    public static int wallpaper_retry = 0x7f110646;

    public static int wallpaper_save_error = 0x7f110647;

    public static int wallpaper_saved_account = 0x7f110648;

    public static int wallpaper_saved_chat = 0x7f110649;

    public static int wallpaper_saved_device = 0x7f11064a;

    public static int wallpaper_saved_self = 0x7f11064b;

    public static int wallpaper_saving = 0x7f11064c;

    public static int wallpaper_scope_account = 0x7f11064d;

    public static int wallpaper_scope_hint = 0x7f11064e;

    public static int wallpaper_shared_reset = 0x7f110650;

    public static int wallpaper_sign_in = 0x7f110651;

    public static int wallpaper_use_current = 0x7f110652;

    public static int wallpaper_who = 0x7f110653;

    public static int walls_account = 0x7f110654;

    public static int walls_account_source = 0x7f110655;

    public static int walls_apply = 0x7f110656;

    public static int walls_apply_both = 0x7f110657;

    public static int walls_chat = 0x7f110658;

    public static int walls_color = 0x7f110659;

    public static int walls_current = 0x7f11065a;

    public static int walls_device = 0x7f11065b;

    public static int walls_device_chat = 0x7f11065c;

    public static int walls_device_default = 0x7f11065d;

    public static int walls_device_hint = 0x7f11065e;

    public static int walls_discard = 0x7f11065f;

    public static int walls_everyone = 0x7f110660;

    public static int walls_file_hint = 0x7f110661;

    public static int walls_forbidden = 0x7f110662;

    public static int walls_leave = 0x7f110663;

    public static int walls_named = 0x7f110664;

    public static int walls_personal = 0x7f110665;

    public static int walls_photo = 0x7f110666;

    public static int walls_reset = 0x7f110667;

    public static int walls_reset_both = 0x7f110668;

    public static int walls_reset_both_hint = 0x7f110669;

    public static int walls_reset_done = 0x7f11066a;

    public static int walls_save_error = 0x7f11066b;

    public static int walls_scope = 0x7f11066c;

    public static int walls_self = 0x7f11066d;

    public static int walls_self_hint = 0x7f11066e;

    public static int walls_shared = 0x7f11066f;

    public static int walls_shared_hint = 0x7f110670;

    public static int walls_standard = 0x7f110671;

    public static int walls_stay = 0x7f110672;

    private string() {
    }
  }
}
