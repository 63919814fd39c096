package com.wellalix.app.ui.components

/** Content type used for grid items that have none. */
object EmojiGifNullContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
