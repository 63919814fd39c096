/*
 * Publishes upload progress as a percentage, together with tempId and the request body, to the
 * view model.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.media.ProgressRequestBody
import kotlin.jvm.internal.Ref

internal class UploadProgressReporter(
    private val model: ChatViewModel,
    private val tempId: Long,
    private val progressBody: Ref.ObjectRef<ProgressRequestBody>
)
    : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        // Capped at 99, so byte counts alone never report 100; 512 of 1024 gives 50, and a total
        // of zero or less gives 0.
        val p = if (total > 0) ((sent * 100 / total).toInt()).coerceIn(0, 99) else 0
        // The ref must be filled before the first callback, or this throws.
        val body = progressBody.element
            ?: throw UninitializedPropertyAccessException("lateinit property progressBody has not been initialized")
        model._uploadProgress.value = ChatViewModel.UploadProgress(tempId, p, body)
    }
}
