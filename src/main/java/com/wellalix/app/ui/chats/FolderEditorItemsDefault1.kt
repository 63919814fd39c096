package com.wellalix.app.ui.chats

internal object FolderEditorItemsDefault1 : (Any?) -> Void? {
    /**
     * Always returns null for any item, so every item gets no content type.
     */
    override fun invoke(receiver: Any?): Void? = null
}
