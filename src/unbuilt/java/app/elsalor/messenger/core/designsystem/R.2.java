package app.elsalor.messenger.core.designsystem;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_google = 2131230920;

    private drawable() {}
  }

  public static final class string {
    public static int ds_attachment_cancel_upload = 2131821055;

    public static int ds_attachment_file_fallback = 2131821056;

    public static int ds_attachment_image_description = 2131821057;

    public static int ds_attachment_retry = 2131821058;

    public static int ds_attachment_retry_upload = 2131821059;

    public static int ds_attachment_sticker_description = 2131821060;

    public static int ds_attachment_upload_failed = 2131821061;

    public static int ds_attachment_uploading = 2131821062;

    public static int ds_attachment_video_play = 2131821063;

    public static int ds_attachment_video_thumbnail_description = 2131821064;

    public static int ds_audio_pause = 2131821065;

    public static int ds_audio_play = 2131821066;

    public static int ds_emoji_category_activity = 2131821067;

    public static int ds_emoji_category_flags = 2131821068;

    public static int ds_emoji_category_food = 2131821069;

    public static int ds_emoji_category_frequent = 2131821070;

    public static int ds_emoji_category_gestures = 2131821071;

    public static int ds_emoji_category_hearts = 2131821072;

    public static int ds_emoji_category_nature = 2131821073;

    public static int ds_emoji_category_objects = 2131821074;

    public static int ds_emoji_category_smileys = 2131821075;

    public static int ds_emoji_category_travel = 2131821076;

    public static int ds_emoji_composer_title = 2131821077;

    public static int ds_emoji_empty = 2131821078;

    public static int ds_emoji_search_placeholder = 2131821079;

    public static int ds_emoji_title = 2131821080;

    public static int ds_lightbox_close = 2131821081;

    public static int ds_lightbox_delete = 2131821082;

    public static int ds_lightbox_download = 2131821083;

    public static int ds_lightbox_go_to_message = 2131821084;

    public static int ds_lightbox_image_description = 2131821085;

    public static int ds_lightbox_more = 2131821086;

    public static int ds_lightbox_reply = 2131821087;

    public static int ds_lightbox_share = 2131821088;

    public static int ds_reaction_picker_title = 2131821089;

    private string() {}
  }
}
