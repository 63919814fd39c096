/*
 * Starts a fresh game launch for the message's chat, using PlaygamaLaunch defaults for every field
 * other than chatId.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.games.PlaygamaLaunch

internal class OpenPlaygamaNewAction(
    private val onOpenPlaygama: ((PlaygamaLaunch) -> Unit)?,
    private val message: MessageDto,
) : () -> Unit {
    override fun invoke() {
        onOpenPlaygama?.invoke(PlaygamaLaunch(chatId = message.chatId))
    }
}
