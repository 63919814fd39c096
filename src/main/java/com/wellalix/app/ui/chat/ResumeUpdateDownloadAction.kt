/*
 * A no-argument callback that resumes the update download for this message's id, passing the
 * context along.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import com.wellalix.app.data.model.MessageDto

private class ResumeUpdateDownloadAction(
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val msg: MessageDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.resumeUpdateDownload(context, msg.id)
    }
}
