/*
 * Stateless singleton that implements (Boolean, String) -> Unit and takes keepAll and title as a
 * callback.
 */
package com.wellalix.app.ui.chats

internal object SaveFolderCallback : (Boolean, String) -> Unit {
    override fun invoke(keepAll: Boolean, title: String) {}
}
