/*
 * Forwards a game launch to the host callback after stamping it with this message's chat id.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.games.PlaygamaLaunch

internal class OpenPlaygamaAction(
    private val onOpenPlaygama: ((PlaygamaLaunch) -> Unit)?,
    private val message: MessageDto,
) : (PlaygamaLaunch) -> Unit {
    override fun invoke(launch: PlaygamaLaunch) {
        // copy keeps every other launch field and replaces only chatId, so any chatId already in
        // the launch is overridden.
        onOpenPlaygama?.invoke(launch.copy(chatId = message.chatId))
    }
}
