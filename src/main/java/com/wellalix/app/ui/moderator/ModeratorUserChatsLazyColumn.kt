/*
 * Fills a lazy list for the moderator's view of one user. It adds a header item built from the
 * shared summary, loading and error states plus the QPay, stars and sanction states, then a
 * section title, then one of three things: an error line, a loading line or one row per chat.
 * Every input is a MutableState owned by the caller, so the branch is picked from the values
 * present when this runs.
 */
package com.wellalix.app.ui.moderator

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Модератор: содержимое списка чатов выбранного пользователя.
 */
internal class ModeratorUserChatsLazyColumn(
    private val summary: MutableState<JsonObject?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val userLabel: String,
    private val userId: Long,
    private val sanctionSheet: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val context: Context,
    private val qpayDelta: MutableState<String>,
    private val qpayOpen: MutableState<Boolean>,
    private val starsDelta: MutableState<String>,
    private val starsOpen: MutableState<Boolean>,
    private val chatRows: MutableState<List<JsonObject>>,
    private val onChatClick: (chatId: Long, kind: String) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Items are added in a fixed order, header first and title second, so chat rows start at list
     * index 2.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            item {
                UserChatsItemContent(
                    summary, loading, error, userLabel, userId, sanctionSheet, scope, api, context,
                    qpayDelta, qpayOpen, starsDelta, starsOpen,
                )
            }
            item { ModeratorUserChatsSectionTitle() }
            // Ошибка показывается, только если уже загруженных чатов нет
            if (error.value != null && chatRows.value.isEmpty()) {
                // Example: an error with 3 loaded rows skips this branch and shows the 3 rows, and
                // the error stays hidden.
                item {
                    ErrorTextItem(error.value.orEmpty())
                }
            } else if (chatRows.value.isEmpty()) {
                item {
                    LoadingTextItem(loading.value)
                }
            } else {
                // Rows get the state and an index rather than the element itself, so each row
                // reads the current list; keys come from ChatRowKey.
                items(chatRows.value.size, key = ChatRowKey(chatRows)) { index ->
                    ModeratorUserChatRow(userId, onChatClick, chatRows, index)
                }
            }
        }
    }
}
