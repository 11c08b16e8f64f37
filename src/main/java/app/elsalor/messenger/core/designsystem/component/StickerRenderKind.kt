package app.elsalor.messenger.core.designsystem.component

/** How a sticker file is drawn: a still image, a Lottie animation, or a looping video. */
enum class StickerRenderKind { Static, Lottie, Video }
