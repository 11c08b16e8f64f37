package app.elsalor.messenger.feature.push;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 2131230922;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_call_action_answer = 2131821877;
        public static int push_call_action_decline = 2131821878;
        public static int push_channel_incoming_calls = 2131821879;
        public static int push_channel_incoming_calls_description = 2131821880;
        public static int push_channel_incoming_calls_no_vibration = 2131821881;
        public static int push_channel_messages = 2131821882;
        public static int push_channel_messages_description = 2131821883;
        public static int push_channel_messages_silent = 2131821884;
        public static int push_channel_messages_sound_only = 2131821885;
        public static int push_channel_messages_vibration_only = 2131821886;
        public static int push_channel_ongoing_calls = 2131821887;
        public static int push_channel_ongoing_calls_description = 2131821888;
        public static int push_group_call_action_join = 2131821889;
        public static int push_group_call_invite = 2131821890;
        public static int push_group_call_title = 2131821891;
        public static int push_group_call_unknown_initiator = 2131821892;
        public static int push_incoming_call_body = 2131821893;
        public static int push_incoming_call_title = 2131821894;
        public static int push_incoming_call_video = 2131821895;
        public static int push_new_message_hidden_body = 2131821896;
        public static int push_new_message_title = 2131821897;

        private string() {
        }
    }
}
