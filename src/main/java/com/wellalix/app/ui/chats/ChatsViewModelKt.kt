/*
 * Builds the visible chat list in two passes: first the shared official-account filter, then
 * removal of support-desk chats whose ids are stored in private preferences.
 */
package com.wellalix.app.ui.chats

import android.content.Context
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.components.OfficialAccounts

/** Скрывает чаты поддержки, которые пользователь убрал из списка (qchat_desk_hidden). */
internal fun filterSupportDeskNoise(chats: List<ChatDto>, meId: Long, context: Context): List<ChatDto> {
    val official = OfficialAccounts.filterSupportDeskNoise(chats, meId)
    // A failure while reading preferences yields an empty set, so the result falls back to the
    // official filter alone; stored ids that are not numbers are dropped.
    val hidden = try {
        context.getSharedPreferences("qchat_desk_hidden", Context.MODE_PRIVATE)
            .getStringSet("ids", emptySet())
            ?.mapNotNull { it.toLongOrNull() }
            ?.toSet() ?: emptySet()
    } catch (e: Throwable) {
        emptySet()
    }
    if (hidden.isEmpty()) return official
    // The match needs both the role and the id, so hidden {5} drops a support_desk chat with id 5
    // but keeps any other chat with id 5.
    return official.filterNot { it.myRole == "support_desk" && it.id in hidden }
}
