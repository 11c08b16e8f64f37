package app.elsalor.messenger.feature.chatlist;

public final class R {
  private R() {
  }

  public static final class string {
    public static int chatlist_loading_message = 2131820958;
    public static int chatlist_loading_title = 2131820959;
    public static int chatlist_draft_prefix = 2131820947;
    public static int chatlist_preview_no_messages = 2131821002;
    public static int chatlist_public_group_label = 2131821007;
    public static int chatlist_public_channel_label = 2131821006;
    public static int chatlist_public_members_count = 2131821008;
    public static int chatlist_public_subscribers_count = 2131821009;
    public static int chatlist_search_error_generic = 2131821010;
    public static int chatlist_create_chat_error_generic = 2131820940;
    public static int chatlist_users_not_found = 2131821018;
    public static int chatlist_section_people = 2131821012;
    public static int chatlist_section_public_groups_and_channels = 2131821014;
    public static int chatlist_section_public_channels = 2131821013;
    public static int chatlist_search_placeholder = 2131821011;
    public static int chatlist_filter_all = 2131820954;
    public static int chatlist_filter_unread = 2131820957;
    public static int chatlist_filter_groups = 2131820956;
    public static int chatlist_filter_channels = 2131820955;
    public static int chatlist_empty_search_title = 2131820953;
    public static int chatlist_empty_search_message = 2131820952;
    public static int chatlist_empty_public_channels_title = 2131820951;
    public static int chatlist_empty_public_channels_message = 2131820950;
    public static int chatlist_empty_channels_title = 2131820949;
    public static int chatlist_empty_channels_message = 2131820948;
    public static int chatlist_delete_chat_failed = 2131820942;
    public static int chatlist_pin_update_failed = 2131821001;
    public static int chatlist_mute_update_failed = 2131820960;
    public static int chatlist_delete_dialog_title = 2131820946;
    public static int chatlist_delete_dialog_message = 2131820945;
    public static int chatlist_delete_dialog_confirm = 2131820944;
    public static int chatlist_delete_dialog_cancel = 2131820943;
    public static int chatlist_action_search = 2131820937;
    public static int chatlist_action_filter = 2131820933;
    public static int chatlist_action_retry = 2131820936;
    public static int chatlist_new_chat = 2131820982;
    public static int chatlist_action_pin = 2131820935;
    public static int chatlist_action_unpin = 2131820939;
    public static int chatlist_action_mute = 2131820934;
    public static int chatlist_action_unmute = 2131820938;
    public static int chatlist_action_delete_chat = 2131820932;
    public static int chatlist_swipe_delete = 2131821015;
    public static int chatlist_swipe_mute = 2131821016;
    public static int chatlist_swipe_unmute = 2131821017;
    public static int folders_manage_title = 2131821161;
    public static int folders_edit = 2131821154;
    public static int folders_edit_button = 2131821155;
    public static int folders_empty = 2131821158;
    public static int folders_empty_hint = 2131821159;
    public static int folders_new = 2131821163;
    public static int folders_create = 2131821152;
    public static int folders_save = 2131821169;
    public static int folders_back = 2131821150;
    public static int folders_delete = 2131821153;
    public static int folders_name_label = 2131821162;
    public static int folders_emoji_label = 2131821156;
    public static int folders_rules_label = 2131821168;
    public static int folders_rule_contacts = 2131821165;
    public static int folders_rule_unread = 2131821167;
    public static int folders_rule_groups = 2131821166;
    public static int folders_rule_channels = 2131821164;
    public static int folders_chats_label = 2131821151;
    public static int folders_limit_reached = 2131821160;
    public static int folders_emoji_picker_title = 2131821157;

    public static int chatlist_new_chat_dialog_title = 2131820985;
    public static int chatlist_new_chat_dialog_username_label = 2131820986;
    public static int chatlist_new_chat_dialog_cancel = 2131820983;
    public static int chatlist_new_chat_dialog_start = 2131820984;

    public static int chatlist_create_sheet_title = 2131820941;
    public static int chatlist_new_action_direct_title = 2131820964;
    public static int chatlist_new_action_direct_subtitle = 2131820963;
    public static int chatlist_new_action_group_title = 2131820966;
    public static int chatlist_new_action_group_subtitle = 2131820965;
    public static int chatlist_new_action_channel_title = 2131820962;
    public static int chatlist_new_action_channel_subtitle = 2131820961;
    public static int chatlist_new_direct_title = 2131820987;
    public static int chatlist_new_direct_username_label = 2131820988;
    public static int chatlist_new_group_title = 2131821000;
    public static int chatlist_new_group_back = 2131820990;
    public static int chatlist_new_group_next = 2131820996;
    public static int chatlist_new_group_create = 2131820991;
    public static int chatlist_new_group_name_step_title = 2131820995;
    public static int chatlist_new_group_name_label = 2131820994;
    public static int chatlist_new_group_description_label = 2131820993;
    public static int chatlist_new_group_search_members_label = 2131820998;
    public static int chatlist_new_group_select_member_error = 2131820999;
    public static int chatlist_new_group_create_error_generic = 2131820992;
    public static int chatlist_new_group_remove_member = 2131820997;
    public static int chatlist_new_group_add_photo = 2131820989;
    public static int chatlist_new_channel_title = 2131820981;
    public static int chatlist_new_channel_back = 2131820971;
    public static int chatlist_new_channel_next = 2131820976;
    public static int chatlist_new_channel_create = 2131820972;
    public static int chatlist_new_channel_name_label = 2131820975;
    public static int chatlist_new_channel_description_label = 2131820974;
    public static int chatlist_new_channel_public_label = 2131820977;
    public static int chatlist_new_channel_allow_comments_label = 2131820968;
    public static int chatlist_new_channel_allow_subscriptions_label = 2131820969;
    public static int chatlist_new_channel_authors_title = 2131820970;
    public static int chatlist_new_channel_search_authors_label = 2131820979;
    public static int chatlist_new_channel_remove_author = 2131820978;
    public static int chatlist_new_channel_search_error_generic = 2131820980;
    public static int chatlist_new_channel_create_error_generic = 2131820973;
    public static int chatlist_new_channel_add_photo = 2131820967;
    public static int chatlist_public_action_join = 2131821003;
    public static int chatlist_public_action_open = 2131821004;
    public static int chatlist_public_action_view = 2131821005;
    private string() {
    }
  }
}
