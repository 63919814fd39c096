/*
 * Filters incoming announcements against a dismissed-id set kept in shared preferences and
 * publishes those that pass to the view model.
 */
package com.wellalix.app.ui.chats

import android.content.Context
import com.wellalix.app.data.model.AnnouncementDto
import kotlinx.coroutines.flow.FlowCollector

/** Shows an announcement unless its id is blank or it was dismissed before. */
internal class AnnouncementCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<AnnouncementDto> {
    override suspend fun emit(dto: AnnouncementDto) {
        // Read again on each emission, so dismissals saved later apply to subsequent
        // announcements.
        val dismissed = viewModel.appContext
            .getSharedPreferences("qchat_announcements", Context.MODE_PRIVATE)
            .getStringSet("dismissed", emptySet()) ?: emptySet()
        if (dto.id.isNotBlank() && dto.id !in dismissed) {
            viewModel._announcement.value = dto
        }
    }
}
