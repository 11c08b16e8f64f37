package app.elsalor.messenger.app;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_night = 2131099682;

    public static int brand_sand = 2131099683;

    public static int brand_signal = 2131099684;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230921;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820576;

    public static int auth_continue_without_login = 2131820617;

    public static int auth_restore_failed_title = 2131820629;

    public static int auth_restoring_message = 2131820630;

    public static int auth_restoring_title = 2131820631;

    public static int call_activity_name = 2131820689;

    public static int call_activity_restoring_message = 2131820690;

    public static int call_activity_restoring_title = 2131820691;

    public static int camera_close = 2131820784;

    public static int camera_permission_required = 2131820785;

    public static int camera_photo_save_failed = 2131820786;

    public static int camera_recording_photo_hint = 2131820787;

    public static int camera_recording_video_hint = 2131820788;

    public static int camera_start_failed = 2131820789;

    public static int camera_switch = 2131820790;

    public static int camera_toggle_flash = 2131820791;

    public static int camera_video_save_failed = 2131820792;

    public static int chat_empty_message = 2131820858;

    public static int chat_empty_title = 2131820859;

    public static int chat_open_title = 2131820873;

    public static int chat_preview_encrypted = 2131820893;

    public static int chat_preview_sender_you = 2131820894;

    public static int chat_preview_sent_media = 2131820895;

    public static int chat_timestamp_yesterday = 2131820931;

    public static int contacts_placeholder_title = 2131821050;

    public static int gcm_defaultSenderId = 2131821170;

    public static int google_api_key = 2131821174;

    public static int google_app_id = 2131821175;

    public static int google_crash_reporting_api_key = 2131821176;

    public static int google_storage_bucket = 2131821177;

    public static int nav_calls = 2131821306;

    public static int nav_chats = 2131821307;

    public static int nav_people = 2131821308;

    public static int nav_settings = 2131821309;

    public static int project_id = 2131821357;

    public static int realtime_unavailable = 2131821380;

    public static int share_no_chats = 2131821455;

    public static int share_pick_chat_title = 2131821456;

    public static int shell_block_user_failed = 2131821457;

    public static int shell_change_password_failed = 2131821458;

    public static int shell_cloud_backup_password_failed = 2131821459;

    public static int shell_delete_chat_failed = 2131821460;

    public static int shell_notifications_update_failed = 2131821461;

    public static int shell_pin_update_failed = 2131821462;

    public static int shell_restore_e2ee_backup_failed = 2131821463;

    public static int shell_set_account_password_failed = 2131821464;

    public static int shell_unblock_user_failed = 2131821465;

    public static int shell_update_profile_failed = 2131821466;

    public static int shell_update_quick_reaction_failed = 2131821467;

    public static int update_action_later = 2131821478;

    public static int update_action_retry = 2131821479;

    public static int update_action_update_now = 2131821480;

    public static int update_banner_subtitle = 2131821481;

    public static int update_banner_title = 2131821482;

    public static int update_check_failed = 2131821483;

    public static int update_dialog_title = 2131821484;

    public static int update_download_failed = 2131821485;

    public static int update_generic_error = 2131821486;

    public static int update_install_failed = 2131821487;

    public static int update_install_started = 2131821488;

    public static int update_integrity_failed = 2131821489;

    public static int update_need_install_permission = 2131821490;

    public static int update_progress_label = 2131821491;

    public static int update_settings_label = 2131821492;

    public static int update_settings_version = 2131821493;

    public static int update_up_to_date = 2131821494;

    private string() {}
  }

  public static final class style {
    public static int Theme_ElsalorMessenger = 2131886383;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;

    public static int file_provider_paths = 2132017154;

    public static int network_security_config = 2132017155;

    public static int update_provider_paths = 2132017156;

    private xml() {}
  }
}
