package app.elsalor.messenger.feature.push;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification = 0x7f0800ca;

        private drawable() {
        }
    }

    public static final class string {
        public static int push_call_action_answer = 0x7f11032e;
        public static int push_call_action_decline = 0x7f11032f;
        public static int push_channel_incoming_calls = 0x7f110330;
        public static int push_channel_incoming_calls_description = 0x7f110331;
        public static int push_channel_incoming_calls_no_vibration = 0x7f110332;
        public static int push_channel_messages = 0x7f110333;
        public static int push_channel_messages_description = 0x7f110334;
        public static int push_channel_messages_silent = 0x7f110335;
        public static int push_channel_messages_sound_only = 0x7f110336;
        public static int push_channel_messages_vibration_only = 0x7f110337;
        public static int push_channel_ongoing_calls = 0x7f110338;
        public static int push_channel_ongoing_calls_description = 0x7f110339;
        public static int push_group_call_action_join = 0x7f11033a;
        public static int push_group_call_invite = 0x7f11033b;
        public static int push_group_call_title = 0x7f11033c;
        public static int push_group_call_unknown_initiator = 0x7f11033d;
        public static int push_incoming_call_body = 0x7f11033e;
        public static int push_incoming_call_title = 0x7f11033f;
        public static int push_new_message_hidden_body = 0x7f110340;
        public static int push_new_message_title = 0x7f110341;

        private string() {
        }
    }
}
