package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.StatusDto
import kotlinx.coroutines.flow.FlowCollector

/** Updates own and other users' statuses from pushed status events. */
internal class StatusCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<StatusDto> {
    override suspend fun emit(dto: StatusDto) {
        // Own status: refetch own statuses. Known id from another user: refetch all statuses.
        // Unknown id from another user: prepend the pushed DTO.
        if (dto.userId == viewModel._currentUserId.value) {
            viewModel.chatRepo.getMyStatuses().onSuccess {
                viewModel._myStatuses.value = it
                viewModel.prefetchStatusesMedia(it)
            }
            return
        }

        // This works on a new mutable copy, so the prepend below does not alter the published list
        // before reassignment.
        val existingIds = viewModel._statuses.value.toMutableList()
        if (existingIds.any { it.id == dto.id }) {
            // If the refetch fails, nothing is assigned and the list stays as it was.
            viewModel.chatRepo.getStatuses().onSuccess {
                viewModel._statuses.value = it
                viewModel.prefetchStatusesMedia(it)
            }
            // Also prefetch the pushed DTO itself.
            viewModel.prefetchStatusesMedia(listOf(dto))
        } else {
            // A status with an unknown id goes to the front.
            existingIds.add(0, dto)
            viewModel._statuses.value = existingIds
            viewModel.prefetchStatusesMedia(listOf(dto))
        }
    }
}
