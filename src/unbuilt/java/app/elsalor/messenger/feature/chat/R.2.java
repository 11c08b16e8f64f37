package app.elsalor.messenger.feature.chat;

public final class R {
  private R() {
  }

  public static final class string {
    public static int chat_composer_placeholder = 2131820841;
    public static int chat_composer_edit_placeholder = 2131820840;
    public static int chat_search_placeholder = 2131820917;
    public static int chat_status_connecting = 2131820922;
    public static int chat_status_online = 2131820925;
    public static int chat_status_offline = 2131820924;
    public static int chat_status_typing = 2131820927;
    public static int chat_status_user_typing = 2131820928;
    public static int chat_status_multiple_typing = 2131820923;
    public static int chat_status_reconnecting = 2131820926;
    public static int chat_subtitle_group = 2131820930;
    public static int chat_subtitle_channel = 2131820929;
    public static int chat_contact_title = 2131820842;
    public static int chat_channel_admins_only = 2131820837;
    public static int chat_channel_subscribe_required = 2131820838;
    public static int chat_editing_title = 2131820857;
    public static int chat_editing_empty_hint = 2131820856;
    public static int chat_forwarded_from = 2131820861;
    public static int chat_forwarded_to = 2131820862;
    public static int chat_reply_to = 2131820897;
    public static int chat_reply_to_self = 2131820898;
    public static int chat_reply_title = 2131820896;
    public static int chat_error_try_again = 2131820860;
    public static int chat_attachment_fallback = 2131820832;
    public static int chat_schedule = 2131820899;
    public static int chat_schedule_pending = 2131820902;
    public static int chat_schedule_pending_cancel = 2131820903;
    public static int chat_schedule_pick_date = 2131820904;
    public static int chat_schedule_pick_time = 2131820905;
    public static int chat_schedule_next = 2131820901;
    public static int chat_schedule_invalid = 2131820900;
    public static int chat_disappearing_title = 2131820853;
    public static int chat_disappearing_hint = 2131820851;
    public static int chat_disappearing_expired_notice = 2131820850;
    public static int chat_disappearing_off = 2131820852;
    public static int chat_disappearing_1day = 2131820847;
    public static int chat_disappearing_1week = 2131820849;
    public static int chat_disappearing_1month = 2131820848;
    public static int chat_download_complete = 2131820854;
    public static int chat_download_failed = 2131820855;
    public static int chat_info_user = 2131820868;
    public static int chat_info_group = 2131820867;
    public static int chat_info_channel = 2131820866;
    public static int chat_settings_group = 2131820920;
    public static int chat_settings_channel = 2131820919;
    public static int chat_delete_message_title = 2131820844;
    public static int chat_delete_message_with_preview = 2131820845;
    public static int chat_delete_message_without_preview = 2131820846;
    public static int chat_blocked_by_me_message = 2131820836;
    public static int chat_action_block = 2131820806;
    public static int chat_action_unblock = 2131820828;
    public static int chat_action_mute = 2131820821;
    public static int chat_action_delete = 2131820814;
    public static int chat_action_clear_history = 2131820809;
    public static int chat_action_cancel = 2131820808;
    public static int chat_block_user_title = 2131820834;
    public static int chat_block_user_with_username = 2131820835;
    public static int chat_block_user_message = 2131820833;
    public static int chat_loading_title = 2131820872;
    public static int chat_loading_message = 2131820871;
    public static int chat_start_group_call_title = 2131820921;
    public static int chat_group_call_type_message = 2131820863;
    public static int chat_action_forward = 2131820817;
    public static int chat_action_copy_text = 2131820813;
    public static int chat_action_copy_media = 2131820812;
    public static int chat_action_copy_link = 2131820811;
    public static int chat_action_download = 2131820815;
    public static int chat_action_search_messages = 2131820826;
    public static int chat_action_comment = 2131820810;
    public static int chat_action_reply = 2131820824;
    public static int chat_action_subscribe = 2131820827;
    public static int chat_action_back_to_chats = 2131820805;
    public static int chat_action_edit = 2131820816;
    public static int chat_action_retry = 2131820825;
    public static int chat_action_pin = 2131820823;
    public static int chat_action_unpin = 2131820829;
    public static int chat_action_open = 2131820822;
    public static int chat_action_jump = 2131820819;
    public static int chat_action_more = 2131820820;
    public static int chat_action_call = 2131820807;
    public static int chat_action_audio_call = 2131820804;
    public static int chat_action_video_call = 2131820831;
    public static int chat_action_group_call = 2131820818;
    public static int chat_action_video = 2131820830;
    public static int location_share_title = 2131821238;
    public static int location_send = 2131821236;
    public static int location_open_in_maps = 2131821234;
    public static int location_locating = 2131821233;
    public static int location_label_placeholder = 2131821232;
    public static int location_shared_title = 2131821239;
    public static int location_drag_hint = 2131821231;
    public static int location_permission_denied = 2131821235;
    public static int location_share_action = 2131821237;
    public static int chat_scroll_to_latest = 2131820914;
    public static int chat_search_previous = 2131820918;
    public static int chat_search_next = 2131820916;
    public static int chat_search_close = 2131820915;
    public static int chat_image_copied = 2131820865;
    public static int chat_image_clip_label = 2131820864;
    public static int chat_copy_failed = 2131820843;
    public static int chat_clipboard_unavailable = 2131820839;
    public static int chat_invite_share_title = 2131820870;
    public static int chat_invite_create_failed = 2131820869;
    public static int chat_pinned_messages = 2131820875;
    public static int chat_pinned_message = 2131820874;
    public static int chat_pinned_preview = 2131820876;
    public static int chat_scheduled_title = 2131820913;
    public static int chat_scheduled_confirm = 2131820906;
    public static int chat_scheduled_delete = 2131820908;
    public static int chat_scheduled_reschedule = 2131820912;
    public static int chat_scheduled_empty = 2131820909;

    public static int chat_poll_create = 2131820885;
    public static int chat_poll_create_title = 2131820887;
    public static int chat_poll_create_description = 2131820886;
    public static int chat_poll_question_hint = 2131820891;
    public static int chat_poll_option_hint = 2131820890;
    public static int chat_poll_add_option = 2131820877;
    public static int chat_poll_allow_multiple = 2131820878;
    public static int chat_poll_anonymous = 2131820879;
    public static int chat_poll_anonymous_toggle = 2131820880;
    public static int chat_poll_cancel = 2131820881;

    public static int chat_poll_submit = 2131820892;
    public static int chat_poll_choose_one = 2131820883;
    public static int chat_poll_no_votes = 2131820889;
    public static int chat_poll_final_results = 2131820888;
    public static int chat_poll_close = 2131820884;

    public static int chat_poll_choose_multiple = 2131820882;

    public static int chat_scheduled_encrypted_preview = 2131820910;
    public static int chat_scheduled_count = 2131820907;
    public static int chat_scheduled_failed = 2131820911;
    private string() {
    }
  }

  public static final class plurals {
    public static int chat_comments_count = 2131689474;
    public static int chat_poll_votes = 2131689475;
    private plurals() {
    }
  }
}
