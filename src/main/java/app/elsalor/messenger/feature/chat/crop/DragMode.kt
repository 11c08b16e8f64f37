package app.elsalor.messenger.feature.chat.crop

/** Какую часть рамки обрезки тянет текущий жест. */
internal enum class DragMode {
    /**
     * None: the current gesture grabbed no part of the frame.
     */
    None,
    Inside,
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
