/*
 * Calls onDismiss and then onRematch with the stored chatId, which may be null, as one no-argument
 * callback.
 */
package com.wellalix.app.ui.games

import kotlin.jvm.internal.Lambda

internal class DismissAndRematchAction(
    private val onDismiss: () -> Unit,
    private val onRematch: (Long?) -> Unit,
    private val chatId: Long?,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onDismiss()
        onRematch(chatId)
    }
}
