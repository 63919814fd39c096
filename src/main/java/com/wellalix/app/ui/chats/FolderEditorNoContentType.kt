/*
 * Content-type function that returns null for every input it receives.
 */
package com.wellalix.app.ui.chats

internal object FolderEditorNoContentType : (Any?) -> Void? {
    override fun invoke(receiver: Any?): Void? = null
}
