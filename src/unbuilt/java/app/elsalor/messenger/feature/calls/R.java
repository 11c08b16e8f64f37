package app.elsalor.messenger.feature.calls;

public final class R {
    private R() { }
    public static final class string {
        public static int call_action_accept = 2131820729;
        public static int call_action_camera_off =
                2131820730;
        public static int call_action_camera_on =
                2131820731;
        public static int call_action_cancel = 2131820732;
        public static int call_action_end = 2131820733;
        public static int call_action_flip_camera =
                2131820734;
        public static int call_action_mute = 2131820735;
        public static int call_action_noise_suppression_off =
                2131820736;
        public static int call_action_noise_suppression_on =
                2131820737;
        public static int call_action_own_sound_off =
                2131820738;
        public static int call_action_own_sound_on =
                2131820739;
        public static int call_action_reject = 2131820740;
        public static int call_action_start_screen_share =
                2131820741;
        public static int call_action_stop_screen_share =
                2131820742;
        public static int call_action_unmute = 2131820743;
        public static int call_audio_route_bluetooth =
                2131820747;
        public static int call_audio_route_earpiece =
                2131820748;
        public static int call_audio_route_speaker =
                2131820749;
        public static int call_audio_route_title =
                2131820750;
        public static int call_audio_route_wired =
                2131820751;
        public static int call_camera_on_status =
                2131820752;
        public static int call_card_menu = 2131820753;
        public static int call_collapse_screen_viewing =
                2131820754;
        public static int call_compact_controls =
                2131820755;
        public static int call_device_selected =
                2131820756;
        public static int call_devices = 2131820757;
        public static int call_diagnostics_adaptation =
                2131820758;
        public static int call_diagnostics_bandwidth =
                2131820759;
        public static int call_diagnostics_bitrate =
                2131820760;
        public static int call_diagnostics_camera =
                2131820761;
        public static int call_diagnostics_close =
                2131820762;
        public static int call_diagnostics_codec =
                2131820763;
        public static int call_diagnostics_collection_error =
                2131820764;
        public static int call_diagnostics_encoder_check =
                2131820765;
        public static int call_diagnostics_export_failed =
                2131820766;
        public static int call_diagnostics_history =
                2131820767;
        public static int call_diagnostics_limit_bandwidth =
                2131820768;
        public static int call_diagnostics_limit_cpu =
                2131820769;
        public static int call_diagnostics_limit_none =
                2131820770;
        public static int call_diagnostics_limit_other =
                2131820771;
        public static int call_diagnostics_limitation =
                2131820772;
        public static int call_diagnostics_loss =
                2131820773;
        public static int call_diagnostics_muted =
                2131820774;
        public static int call_diagnostics_note =
                2131820775;
        public static int call_diagnostics_receive =
                2131820776;
        public static int call_diagnostics_reconnecting =
                2131820777;
        public static int call_diagnostics_rtt =
                2131820778;
        public static int call_diagnostics_save =
                2131820779;
        public static int call_diagnostics_saved =
                2131820780;
        public static int call_diagnostics_screen =
                2131820781;
        public static int call_diagnostics_screen_audio =
                2131820782;
        public static int call_diagnostics_send =
                2131820783;
        public static int call_diagnostics_share =
                2131820784;
        public static int call_diagnostics_size =
                2131820785;
        public static int call_diagnostics_target =
                2131820786;
        public static int call_diagnostics_title =
                2131820787;
        public static int call_diagnostics_unknown =
                2131820788;
        public static int call_diagnostics_unsubscribed =
                2131820789;
        public static int call_diagnostics_voice =
                2131820790;
        public static int call_diagnostics_waiting =
                2131820791;
        public static int call_ended_connection_lost =
                2131820792;
        public static int call_ended_connection_lost_message =
                2131820793;
        public static int call_ended_local = 2131820794;
        public static int call_ended_local_message =
                2131820795;
        public static int call_ended_missed = 2131820796;
        public static int call_ended_missed_message =
                2131820797;
        public static int call_ended_rejected =
                2131820798;
        public static int call_ended_rejected_message =
                2131820799;
        public static int call_ended_remote = 2131820800;
        public static int call_ended_remote_message =
                2131820801;
        public static int call_error_answer = 2131820802;
        public static int call_error_connect = 2131820803;
        public static int call_error_prepare = 2131820804;
        public static int call_error_restore = 2131820805;
        public static int call_exit_fullscreen =
                2131820806;
        public static int call_exit_screen_viewing =
                2131820807;
        public static int call_failed_title = 2131820808;
        public static int call_fullscreen = 2131820809;
        public static int call_group_picker_audio_call =
                2131820810;
        public static int call_group_picker_close =
                2131820811;
        public static int call_group_picker_empty =
                2131820812;
        public static int call_group_picker_empty_message =
                2131820813;
        public static int call_group_picker_empty_search =
                2131820814;
        public static int call_group_picker_search =
                2131820815;
        public static int call_group_picker_section_groups =
                2131820816;
        public static int call_group_picker_subtitle =
                2131820817;
        public static int call_group_picker_title =
                2131820818;
        public static int call_group_picker_video_call =
                2131820819;
        public static int call_history_answered_elsewhere =
                2131820820;
        public static int call_history_call_back =
                2131820821;
        public static int call_history_cancelled =
                2131820822;
        public static int call_history_clear_all =
                2131820823;
        public static int call_history_clear_cancel =
                2131820824;
        public static int call_history_clear_confirm_action =
                2131820825;
        public static int call_history_clear_confirm_message =
                2131820826;
        public static int call_history_clear_confirm_title =
                2131820827;
        public static int call_history_delete =
                2131820828;
        public static int call_history_direction_group =
                2131820829;
        public static int call_history_direction_incoming =
                2131820830;
        public static int call_history_direction_outgoing =
                2131820831;
        public static int call_history_empty_message =
                2131820832;
        public static int call_history_empty_title =
                2131820833;
        public static int call_history_filter_all =
                2131820834;
        public static int call_history_filter_missed =
                2131820835;
        public static int call_history_local =
                2131820836;
        public static int call_history_meta_format =
                2131820837;
        public static int call_history_meta_format_with_duration =
                2131820838;
        public static int call_history_missed =
                2131820839;
        public static int call_history_more_options =
                2131820840;
        public static int call_history_new_call =
                2131820841;
        public static int call_history_no_missed_message =
                2131820842;
        public static int call_history_no_missed_title =
                2131820843;
        public static int call_history_no_results_message =
                2131820844;
        public static int call_history_no_results_title =
                2131820845;
        public static int call_history_recent =
                2131820846;
        public static int call_history_rejected =
                2131820847;
        public static int call_history_search_placeholder =
                2131820848;
        public static int call_history_start_group_call =
                2131820849;
        public static int call_history_start_group_call_subtitle =
                2131820850;
        public static int call_history_sync_failed =
                2131820851;
        public static int call_history_timestamp_yesterday =
                2131820852;
        public static int call_history_title =
                2131820853;
        public static int call_history_unanswered =
                2131820854;
        public static int call_incoming_audio =
                2131820855;
        public static int call_incoming_video =
                2131820856;
        public static int call_input_follows_route =
                2131820857;
        public static int call_label_accept = 2131820858;
        public static int call_label_back_to_chats =
                2131820859;
        public static int call_label_camera = 2131820860;
        public static int call_label_cancel = 2131820861;
        public static int call_label_decline = 2131820862;
        public static int call_label_end = 2131820863;
        public static int call_label_flip = 2131820864;
        public static int call_label_mic = 2131820865;
        public static int call_label_noise = 2131820866;
        public static int call_label_own_sound =
                2131820867;
        public static int call_label_screen = 2131820868;
        public static int call_label_stop = 2131820869;
        public static int call_label_unmute = 2131820870;
        public static int call_listening_boost_unavailable =
                2131820871;
        public static int call_listening_capture_active =
                2131820872;
        public static int call_listening_capture_starting =
                2131820873;
        public static int call_listening_capture_unavailable =
                2131820874;
        public static int call_listening_capture_unsupported =
                2131820875;
        public static int call_listening_deafened =
                2131820876;
        public static int call_listening_disabled =
                2131820877;
        public static int call_listening_local_only =
                2131820878;
        public static int call_listening_mixed_source =
                2131820879;
        public static int call_listening_mute =
                2131820880;
        public static int call_listening_outgoing_screen =
                2131820881;
        public static int call_listening_screen =
                2131820882;
        public static int call_listening_settings =
                2131820883;
        public static int call_listening_source_absent =
                2131820884;
        public static int call_listening_stop_transmit =
                2131820885;
        public static int call_listening_transmit =
                2131820886;
        public static int call_listening_unmute =
                2131820887;
        public static int call_listening_voice =
                2131820888;
        public static int call_microphone_deafened =
                2131820889;
        public static int call_microphone_permission_required =
                2131820890;
        public static int call_minimize = 2131820891;
        public static int call_more_actions = 2131820892;
        public static int call_name_you = 2131820893;
        public static int call_notification_action_end =
                2131820894;
        public static int call_notification_default_caller =
                2131820898;
        public static int call_notification_in_progress =
                2131820900;
        public static int call_notification_restoring =
                2131820903;
        public static int call_pause_screen_viewing =
                2131820905;
        public static int call_remote_camera_off =
                2131820906;
        public static int call_restoring_message =
                2131820907;
        public static int call_restoring_title =
                2131820908;
        public static int call_resume_screen_viewing =
                2131820909;
        public static int call_return = 2131820910;
        public static int call_route_failed = 2131820911;
        public static int call_route_pending =
                2131820912;
        public static int call_screen_audio_limitation =
                2131820913;
        public static int call_screen_audio_unavailable =
                2131820914;
        public static int call_screen_of = 2131820915;
        public static int call_screen_share_live =
                2131820916;
        public static int call_screen_share_preparing =
                2131820917;
        public static int call_screen_share_subtitle =
                2131820918;
        public static int call_screen_share_title =
                2131820919;
        public static int call_screen_waiting = 2131820920;
        public static int call_share_audio_profile_note =
                2131820921;
        public static int call_share_motion = 2131820922;
        public static int call_share_profile_cancel =
                2131820923;
        public static int call_share_profile_limits =
                2131820924;
        public static int call_share_profile_start =
                2131820925;
        public static int call_share_profile_summary =
                2131820926;
        public static int call_share_profile_title =
                2131820927;
        public static int call_share_text = 2131820928;
        public static int call_sound_and_devices =
                2131820929;
        public static int call_speaking = 2131820930;
        public static int call_state_off = 2131820931;
        public static int call_state_on = 2131820932;
        public static int call_status_calling = 2131820933;
        public static int call_status_connecting =
                2131820934;
        public static int call_view_camera = 2131820935;
        public static int call_waiting_participants =
                2131820936;
        public static int call_you = 2131820937;
        public static int calls_placeholder_title =
                2131820944;
        public static int group_call_back_to_grid =
                2131821462;
        public static int group_call_camera = 2131821463;
        public static int group_call_camera_off =
                2131821464;
        public static int group_call_cancel_connection =
                2131821465;
        public static int group_call_close = 2131821466;
        public static int group_call_connecting =
                2131821467;
        public static int group_call_end = 2131821468;
        public static int group_call_ended = 2131821469;
        public static int group_call_header_format =
                2131821470;
        public static int group_call_leave = 2131821471;
        public static int group_call_max_participants =
                2131821472;
        public static int group_call_microphone_off =
                2131821473;
        public static int group_call_more = 2131821474;
        public static int group_call_mute = 2131821475;
        public static int group_call_notification_action_leave =
                2131821476;
        public static int group_call_notification_title =
                2131821477;
        public static int group_call_notification_with_count =
                2131821478;
        public static int group_call_participants =
                2131821479;
        public static int group_call_participants_title =
                2131821480;
        public static int group_call_screen = 2131821487;
        public static int group_call_unmute = 2131821488;

        private string() { }
    }
    public static final class plurals {
        public static int group_call_participant_word =
                2131689479;

        private plurals() { }
    }
    public static final class raw {
        public static int call_call_connected = 2131755008;
        public static int call_call_ended = 2131755009;
        public static int call_camera_off = 2131755010;
        public static int call_camera_on = 2131755011;
        public static int call_microphone_off = 2131755012;
        public static int call_microphone_on = 2131755013;
        public static int call_own_sound_off = 2131755014;
        public static int call_own_sound_on = 2131755015;
        public static int call_participant_joined =
                2131755016;
        public static int call_participant_left =
                2131755017;
        public static int call_screen_share_off =
                2131755018;
        public static int call_screen_share_on = 2131755019;
        public static int call_self_joined = 2131755020;
        public static int call_self_left = 2131755021;

        private raw() { }
    }
}
