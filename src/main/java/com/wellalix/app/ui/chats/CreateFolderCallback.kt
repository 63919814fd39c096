package com.wellalix.app.ui.chats

/** Пустой колбэк (Boolean, String) для createFolder. */
private object CreateFolderCallback : (Boolean, String) -> Unit {
    /**
     * Both arguments are ignored, so calling it has no effect.
     */
    override fun invoke(pinned: Boolean, color: String) {}
}
