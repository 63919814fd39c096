/*
 * Publishes a game launch, keeping its own chat id when it is positive and otherwise using this
 * chat's id; for example, 0 becomes the current chat.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.games.PlaygamaLaunch

internal class PlaygamaLaunchUpdateLambda(
    private val chatId: Long,
    private val playgamaLaunch: MutableState<PlaygamaLaunch?>,
) : Function1<PlaygamaLaunch, Unit> {
    override fun invoke(launch: PlaygamaLaunch) {
        playgamaLaunch.value =
            launch.copy(chatId = if (launch.chatId > 0L) launch.chatId else chatId)
    }
}
