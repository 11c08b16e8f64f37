package app.elsalor.messenger.feature.auth;

public final class R {
  private R() {}

  public static final class string {
    public static int auth_action_cancel = 2131820608;

    public static int auth_action_continue = 2131820609;

    public static int auth_action_create_account = 2131820610;

    public static int auth_action_hide_password = 2131820611;

    public static int auth_action_login = 2131820612;

    public static int auth_action_login_google = 2131820613;

    public static int auth_action_retry = 2131820614;

    public static int auth_action_show_password = 2131820615;

    public static int auth_action_use_another_account = 2131820616;

    public static int auth_divider_or = 2131820618;

    public static int auth_field_display_name = 2131820619;

    public static int auth_field_email = 2131820620;

    public static int auth_field_password = 2131820621;

    public static int auth_field_username = 2131820622;

    public static int auth_google_username_message = 2131820623;

    public static int auth_google_username_title = 2131820624;

    public static int auth_hint_display_name = 2131820625;

    public static int auth_hint_email = 2131820626;

    public static int auth_hint_username = 2131820627;

    public static int auth_password_hidden_placeholder = 2131820628;

    public static int auth_subtitle_login = 2131820632;

    public static int auth_subtitle_sign_up = 2131820633;

    public static int auth_tab_login = 2131820634;

    public static int auth_tab_sign_up = 2131820635;

    public static int auth_title_login = 2131820636;

    public static int auth_title_sign_up = 2131820637;

    private string() {}
  }
}
