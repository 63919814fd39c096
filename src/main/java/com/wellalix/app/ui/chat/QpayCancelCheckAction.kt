/*
 * Asks the host to cancel a payment check, passing the message id and body, with a null body sent
 * as an empty string.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

internal class QpayCancelCheckAction(
    private val onQpayCancelCheck: ((Long, String) -> Unit)?,
    private val message: MessageDto,
) : () -> Unit {
    override fun invoke() {
        onQpayCancelCheck?.invoke(message.id, message.body.orEmpty())
    }
}
