package app.elsalor.messenger.core.designsystem;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_google = 2131230920;

        private drawable() {
        }
    }

    public static final class string {
        public static int ds_attachment_cancel_upload = 2131821336;
        public static int ds_attachment_file_fallback = 2131821337;
        public static int ds_attachment_image_description = 2131821338;
        public static int ds_attachment_retry = 2131821339;
        public static int ds_attachment_retry_upload = 2131821340;
        public static int ds_attachment_sticker_description = 2131821341;
        public static int ds_attachment_upload_failed = 2131821342;
        public static int ds_attachment_uploading = 2131821343;
        public static int ds_attachment_video_play = 2131821344;
        public static int ds_attachment_video_thumbnail_description = 2131821345;
        public static int ds_audio_pause = 2131821346;
        public static int ds_audio_play = 2131821347;
        public static int ds_emoji_category_activity = 2131821348;
        public static int ds_emoji_category_flags = 2131821349;
        public static int ds_emoji_category_food = 2131821350;
        public static int ds_emoji_category_frequent = 2131821351;
        public static int ds_emoji_category_gestures = 2131821352;
        public static int ds_emoji_category_hearts = 2131821353;
        public static int ds_emoji_category_nature = 2131821354;
        public static int ds_emoji_category_objects = 2131821355;
        public static int ds_emoji_category_smileys = 2131821356;
        public static int ds_emoji_category_travel = 2131821357;
        public static int ds_emoji_composer_title = 2131821358;
        public static int ds_emoji_empty = 2131821359;
        public static int ds_emoji_search_placeholder = 2131821360;
        public static int ds_emoji_title = 2131821361;
        public static int ds_lightbox_close = 2131821362;
        public static int ds_lightbox_delete = 2131821363;
        public static int ds_lightbox_download = 2131821364;
        public static int ds_lightbox_go_to_message = 2131821365;
        public static int ds_lightbox_image_description = 2131821366;
        public static int ds_lightbox_more = 2131821367;
        public static int ds_lightbox_reply = 2131821368;
        public static int ds_lightbox_share = 2131821369;
        public static int ds_reaction_picker_title = 2131821370;

        private string() {
        }
    }
}
