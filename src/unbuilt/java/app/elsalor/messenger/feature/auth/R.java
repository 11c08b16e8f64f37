package app.elsalor.messenger.feature.auth;

public final class R {
    private R() { }
    public static final class string {
        public static int auth_action_cancel =
                2131820661;
        public static int auth_action_continue =
                2131820662;
        public static int auth_action_create_account =
                2131820663;
        public static int auth_action_hide_password =
                2131820664;
        public static int auth_action_login = 2131820665;
        public static int auth_action_login_google =
                2131820666;
        public static int auth_action_retry = 2131820667;
        public static int auth_action_show_password =
                2131820668;
        public static int auth_action_use_another_account =
                2131820669;
        public static int auth_divider_or = 2131820671;
        public static int auth_field_display_name =
                2131820672;
        public static int auth_field_email = 2131820673;
        public static int auth_field_password =
                2131820674;
        public static int auth_field_username =
                2131820675;
        public static int auth_google_username_message =
                2131820676;
        public static int auth_google_username_title =
                2131820677;
        public static int auth_hint_display_name =
                2131820678;
        public static int auth_hint_email = 2131820679;
        public static int auth_hint_username =
                2131820680;
        public static int auth_password_hidden_placeholder =
                2131820681;
        public static int auth_subtitle_login =
                2131820685;
        public static int auth_subtitle_sign_up =
                2131820686;
        public static int auth_tab_login = 2131820687;
        public static int auth_tab_sign_up = 2131820688;
        public static int auth_title_login = 2131820689;
        public static int auth_title_sign_up = 2131820690;
        public static int cloud_password_confirm_label =
                2131821219;
        public static int cloud_password_desc =
                2131821220;
        public static int cloud_password_label =
                2131821221;
        public static int cloud_password_legacy_desc =
                2131821222;
        public static int cloud_password_logout =
                2131821223;
        public static int cloud_password_messages =
                2131821224;
        public static int cloud_password_min_length =
                2131821225;
        public static int cloud_password_new_label =
                2131821226;
        public static int cloud_password_no_match =
                2131821227;
        public static int cloud_password_private_note =
                2131821228;
        public static int cloud_password_required =
                2131821229;
        public static int cloud_password_restore =
                2131821230;
        public static int cloud_password_retry =
                2131821231;
        public static int cloud_password_save = 2131821232;
        public static int cloud_password_setup_desc =
                2131821233;
        public static int cloud_password_setup_note =
                2131821234;
        public static int cloud_password_setup_title =
                2131821235;
        public static int cloud_password_signed_in =
                2131821236;
        public static int cloud_password_title =
                2131821237;
        public static int cloud_password_unavailable_desc =
                2131821238;
        public static int cloud_password_unavailable_title =
                2131821239;

        private string() { }
    }
}
