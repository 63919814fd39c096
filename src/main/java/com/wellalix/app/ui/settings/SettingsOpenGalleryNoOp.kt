/*
 * Singleton callback taking a chat id and name; invoke ignores both and does nothing.
 */
package com.wellalix.app.ui.settings

internal object SettingsOpenGalleryNoOp : (Long, String) -> Unit {

    override fun invoke(
        chatId: Long,
        chatName: String,
    ) {
    }
}
