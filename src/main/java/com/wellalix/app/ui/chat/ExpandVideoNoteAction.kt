/*
 * Click callback that forwards the note URL, the message id and the remote note string to an
 * optional expand callback.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

private class ExpandVideoNoteAction(
    private val onExpandVideoNote: ((String, Long, String) -> Unit)?,
    private val noteUrl: String,
    private val message: MessageDto,
    private val remoteNote: String,
) : () -> Unit {
    /**
     * Does nothing when onExpandVideoNote is null.
     */
    override fun invoke() { onExpandVideoNote?.invoke(noteUrl, message.id, remoteNote) }
}
