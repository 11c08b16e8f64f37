package app.elsalor.messenger.feature.calls;

public final class R {
  private R() {}

  public static final class plurals {
    public static int group_call_participant_word = 2131689478;

    private plurals() {}
  }

  public static final class string {
    public static int call_action_accept = 2131820676;

    public static int call_action_camera_off = 2131820677;

    public static int call_action_camera_on = 2131820678;

    public static int call_action_cancel = 2131820679;

    public static int call_action_end = 2131820680;

    public static int call_action_flip_camera = 2131820681;

    public static int call_action_mute = 2131820682;

    public static int call_action_noise_suppression_off = 2131820683;

    public static int call_action_noise_suppression_on = 2131820684;

    public static int call_action_reject = 2131820685;

    public static int call_action_start_screen_share = 2131820686;

    public static int call_action_stop_screen_share = 2131820687;

    public static int call_action_unmute = 2131820688;

    public static int call_audio_route_bluetooth = 2131820692;

    public static int call_audio_route_earpiece = 2131820693;

    public static int call_audio_route_speaker = 2131820694;

    public static int call_audio_route_wired = 2131820695;

    public static int call_ended_connection_lost = 2131820696;

    public static int call_ended_connection_lost_message = 2131820697;

    public static int call_ended_local = 2131820698;

    public static int call_ended_local_message = 2131820699;

    public static int call_ended_missed = 2131820700;

    public static int call_ended_missed_message = 2131820701;

    public static int call_ended_rejected = 2131820702;

    public static int call_ended_rejected_message = 2131820703;

    public static int call_ended_remote = 2131820704;

    public static int call_ended_remote_message = 2131820705;

    public static int call_error_answer = 2131820706;

    public static int call_error_connect = 2131820707;

    public static int call_error_prepare = 2131820708;

    public static int call_error_restore = 2131820709;

    public static int call_failed_title = 2131820710;

    public static int call_group_picker_audio_call = 2131820711;

    public static int call_group_picker_close = 2131820712;

    public static int call_group_picker_empty = 2131820713;

    public static int call_group_picker_empty_message = 2131820714;

    public static int call_group_picker_empty_search = 2131820715;

    public static int call_group_picker_search = 2131820716;

    public static int call_group_picker_section_groups = 2131820717;

    public static int call_group_picker_subtitle = 2131820718;

    public static int call_group_picker_title = 2131820719;

    public static int call_group_picker_video_call = 2131820720;

    public static int call_history_call_back = 2131820721;

    public static int call_history_clear_all = 2131820722;

    public static int call_history_clear_cancel = 2131820723;

    public static int call_history_clear_confirm_action = 2131820724;

    public static int call_history_clear_confirm_message = 2131820725;

    public static int call_history_clear_confirm_title = 2131820726;

    public static int call_history_delete = 2131820727;

    public static int call_history_direction_group = 2131820728;

    public static int call_history_direction_incoming = 2131820729;

    public static int call_history_direction_outgoing = 2131820730;

    public static int call_history_empty_message = 2131820731;

    public static int call_history_empty_title = 2131820732;

    public static int call_history_filter_all = 2131820733;

    public static int call_history_filter_missed = 2131820734;

    public static int call_history_meta_format = 2131820735;

    public static int call_history_meta_format_with_duration = 2131820736;

    public static int call_history_more_options = 2131820737;

    public static int call_history_new_call = 2131820738;

    public static int call_history_no_missed_message = 2131820739;

    public static int call_history_no_missed_title = 2131820740;

    public static int call_history_no_results_message = 2131820741;

    public static int call_history_no_results_title = 2131820742;

    public static int call_history_recent = 2131820743;

    public static int call_history_search_placeholder = 2131820744;

    public static int call_history_start_group_call = 2131820745;

    public static int call_history_start_group_call_subtitle = 2131820746;

    public static int call_history_timestamp_yesterday = 2131820747;

    public static int call_history_title = 2131820748;

    public static int call_incoming_audio = 2131820749;

    public static int call_incoming_video = 2131820750;

    public static int call_label_accept = 2131820751;

    public static int call_label_back_to_chats = 2131820752;

    public static int call_label_camera = 2131820753;

    public static int call_label_cancel = 2131820754;

    public static int call_label_decline = 2131820755;

    public static int call_label_end = 2131820756;

    public static int call_label_flip = 2131820757;

    public static int call_label_mic = 2131820758;

    public static int call_label_noise = 2131820759;

    public static int call_label_screen = 2131820760;

    public static int call_label_stop = 2131820761;

    public static int call_label_unmute = 2131820762;

    public static int call_microphone_permission_required = 2131820763;

    public static int call_notification_action_end = 2131820764;

    public static int call_notification_default_caller = 2131820768;

    public static int call_notification_in_progress = 2131820770;

    public static int call_notification_restoring = 2131820773;

    public static int call_remote_camera_off = 2131820775;

    public static int call_restoring_message = 2131820776;

    public static int call_restoring_title = 2131820777;

    public static int call_screen_share_live = 2131820778;

    public static int call_screen_share_subtitle = 2131820779;

    public static int call_screen_share_title = 2131820780;

    public static int call_status_calling = 2131820781;

    public static int call_status_connecting = 2131820782;

    public static int calls_placeholder_title = 2131820783;

    public static int group_call_back_to_grid = 2131821178;

    public static int group_call_camera = 2131821179;

    public static int group_call_camera_off = 2131821180;

    public static int group_call_cancel_connection = 2131821181;

    public static int group_call_close = 2131821182;

    public static int group_call_connecting = 2131821183;

    public static int group_call_end = 2131821184;

    public static int group_call_ended = 2131821185;

    public static int group_call_header_format = 2131821186;

    public static int group_call_leave = 2131821187;

    public static int group_call_max_participants = 2131821188;

    public static int group_call_microphone_off = 2131821189;

    public static int group_call_more = 2131821190;

    public static int group_call_mute = 2131821191;

    public static int group_call_notification_action_leave = 2131821192;

    public static int group_call_notification_title = 2131821193;

    public static int group_call_notification_with_count = 2131821194;

    public static int group_call_participants = 2131821195;

    public static int group_call_participants_title = 2131821196;

    public static int group_call_screen = 2131821197;

    public static int group_call_unmute = 2131821198;

    private string() {}
  }
}
