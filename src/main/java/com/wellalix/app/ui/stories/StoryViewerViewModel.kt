/*
 * Backs a story viewer for one user's statuses, reading userId and userName from saved navigation
 * arguments. Init looks up the signed-in user id, decides whether these stories are the viewer's
 * own, and then loads them through the chat repository, oldest first, starting at the first
 * unviewed one. Each action takes the status at currentIndex (or the page index it is given),
 * calls the repository, and patches only that entry in the statuses list by id, so counts update
 * without a reload. The comment and viewer sheets share one sheetBusy flag, while replies use
 * their own replying flag and a toast that the screen clears.
 */
package com.wellalix.app.ui.stories

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.StatusCommentDto
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.StatusViewerDto
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class StoryViewerViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val chatRepo: ChatRepository,
    private val tokenStorage: TokenStorage
) : ViewModel() {

    /**
     * A missing argument falls back to 0, which is then used as the owner id for both the isMine
     * check and getUserStatuses.
     */
    val userId: Long = savedStateHandle["userId"] ?: 0L
    val userName: String = savedStateHandle["userName"] ?: "История"

    private val _statuses = MutableStateFlow<List<StatusDto>>(emptyList())
    val statuses: StateFlow<List<StatusDto>> = _statuses

    /**
     * Starts true so the screen shows loading before init's coroutine reaches load.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex

    private val _isMine = MutableStateFlow(false)
    val isMine: StateFlow<Boolean> = _isMine

    private val _replying = MutableStateFlow(false)
    val replying: StateFlow<Boolean> = _replying

    private val _comments = MutableStateFlow<List<StatusCommentDto>>(emptyList())
    val comments: StateFlow<List<StatusCommentDto>> = _comments

    private val _viewers = MutableStateFlow<List<StatusViewerDto>>(emptyList())
    val viewers: StateFlow<List<StatusViewerDto>> = _viewers

    private val _sheetBusy = MutableStateFlow(false)
    val sheetBusy: StateFlow<Boolean> = _sheetBusy

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    /**
     * The toast flow keeps its last value, so the screen calls this after showing a message to
     * stop it from being shown again.
     */
    fun clearToast() {
        _toast.value = null
    }

    // Status ids whose view has already been reported to the server
    private val markedViewIds = mutableSetOf<Long>()

    init {
        // isMine has to be set before load runs, because load chooses between getMyStatuses and
        // getUserStatuses from it; both therefore run in one coroutine after the stored id is
        // read.
        viewModelScope.launch {
            val currentUserId = tokenStorage.userId.first()
            _isMine.value = currentUserId != null && currentUserId == userId
            load()
        }
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            val result = if (_isMine.value) {
                chatRepo.getMyStatuses()
            } else {
                chatRepo.getUserStatuses(userId)
            }
            result.onSuccess { list ->
                val sorted = list.sortedBy { it.createdAt }
                _statuses.value = sorted
                val firstUnviewed = sorted.indexOfFirst { !it.viewed }
                _currentIndex.value = firstUnviewed.coerceAtLeast(0)
            }
            // This is cleared on failure too; the previous statuses stay and no error is shown.
            _loading.value = false
        }
    }

    fun onPageVisible(index: Int) {
        val status = _statuses.value.getOrNull(index) ?: return
        viewModelScope.launch {
            val currentUserId = tokenStorage.userId.first()
            // Views are never reported for one's own story list or for a status whose author is
            // the signed-in user.
            if (_isMine.value) return@launch
            if (currentUserId != null && currentUserId == status.userId) return@launch

            // The local mark and the optimistic viewed flag are applied on every visit, but the
            // server call below runs at most once per id until it fails.
            chatRepo.markStatusViewedLocal(status.id)
            _statuses.value = _statuses.value.map {
                if (it.id == status.id) it.copy(viewed = true) else it
            }

            // The id is recorded before the request, so a second visit while the request is
            // pending sends no duplicate; failure removes it so a later visit retries.
            if (status.id in markedViewIds) return@launch
            markedViewIds.add(status.id)

            val markResult = chatRepo.viewStatus(status.id)
            markResult
                .onSuccess { res ->
                    _statuses.value = _statuses.value.map { item ->
                        if (item.id == status.id) {
                            item.copy(
                                viewed = true,
                                viewCount = res.viewCount.takeIf { it > 0 } ?: item.viewCount
                            )
                        } else item
                    }
                }
                .onFailure { markedViewIds.remove(status.id) }
        }
    }

    fun next() {
        val max = _statuses.value.lastIndex
        // On an empty list lastIndex is -1, so the index never moves.
        if (_currentIndex.value < max) _currentIndex.value += 1
    }

    fun prev() {
        if (_currentIndex.value > 0) _currentIndex.value -= 1
    }

    fun toggleLike() {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        viewModelScope.launch {
            // Count and liked state both come from the server response rather than a local toggle;
            // on failure the entry is unchanged.
            chatRepo.likeStatus(status.id).onSuccess { res ->
                _statuses.value = _statuses.value.map {
                    if (it.id == status.id) {
                        it.copy(likeCount = res.likeCount, likedByMe = res.liked)
                    } else it
                }
            }
        }
    }

    fun loadComments() {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        viewModelScope.launch {
            _sheetBusy.value = true
            // On failure the comments list keeps whatever it held before.
            chatRepo.getStatusComments(status.id).onSuccess { _comments.value = it }
            _sheetBusy.value = false
        }
    }

    fun addComment(body: String, onDone: (Boolean, String) -> Unit) {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        // A blank body is rejected before any request, with a fixed message passed to onDone.
        if (body.isBlank()) {
            onDone(false, "Введите комментарий")
            return
        }
        viewModelScope.launch {
            _sheetBusy.value = true
            chatRepo.addStatusComment(status.id, body)
                .onSuccess { comment ->
                    _comments.value = _comments.value + comment
                    _statuses.value = _statuses.value.map {
                        // The count is raised by one locally to match the appended comment, not
                        // re-fetched.
                        if (it.id == status.id) it.copy(commentCount = it.commentCount + 1) else it
                    }
                    onDone(true, "")
                }
                .onFailure { onDone(false, it.message ?: "Ошибка") }
            _sheetBusy.value = false
        }
    }

    fun loadViewers() {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        viewModelScope.launch {
            _sheetBusy.value = true
            chatRepo.getStatusViewers(status.id).onSuccess { res ->
                _viewers.value = res.viewers
                _statuses.value = _statuses.value.map {
                    // Unlike onPageVisible, the server's viewCount is applied here even when it is
                    // zero.
                    if (it.id == status.id) it.copy(viewCount = res.viewCount) else it
                }
            }
            _sheetBusy.value = false
        }
    }

    fun deleteCurrent(onDone: () -> Unit) {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        viewModelScope.launch {
            chatRepo.deleteStatus(status.id).onSuccess {
                val updated = _statuses.value.filter { it.id != status.id }
                _statuses.value = updated
                if (updated.isEmpty()) {
                    onDone()
                } else {
                    // Example: deleting the last of three stories at index 2 leaves lastIndex 1,
                    // so the index becomes 1; deleting at index 0 keeps 0, which now shows the
                    // following story.
                    _currentIndex.value = _currentIndex.value.coerceAtMost(updated.lastIndex)
                }
            }
        }
    }

    fun reply(message: String, onSuccess: (chatId: Long, userName: String) -> Unit, onError: (String) -> Unit) {
        val status = _statuses.value.getOrNull(_currentIndex.value) ?: return
        if (message.isBlank()) {
            onError("Введите сообщение")
            return
        }
        viewModelScope.launch {
            _replying.value = true
            chatRepo.replyToStatus(status.id, message)
                .onSuccess { res ->
                    val target = status.user?.displayName ?: userName
                    _toast.value = "Ответ отправлен"
                    onSuccess(res.chatId, target)
                }
                .onFailure { onError(it.message ?: "Не удалось отправить ответ") }
            _replying.value = false
        }
    }
}
