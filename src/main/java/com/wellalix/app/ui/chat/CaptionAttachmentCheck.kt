package com.wellalix.app.ui.chat

/** True when the text, ignoring leading whitespace, starts with the paperclip emoji. */
internal object CaptionAttachmentCheck : (String) -> Boolean {
    /**
     * Only leading whitespace is trimmed; the emoji anywhere later yields false.
     */
    override fun invoke(it: String): Boolean = it.trimStart().startsWith("\uD83D\uDCCE")
}
