/*
 * Shows one user to a moderator: a summary card with sanction, QPay and stars actions, then the
 * user's chats. A LaunchedEffect keyed on userId loads the summary and then the chat list. The
 * lazy list gets its content from ModeratorUserChatsLazyColumn, which receives all the screen's
 * state. Three dialogs sit outside the list: a sanction sheet picked by key, and amount dialogs
 * for QPay and stars, each opened and closed through its own boolean or key state. A successful
 * adjustment hands the summary state to reloadSummary.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModStarsBalanceRequest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Sanction sheet choices: sheet key → (sanction type, title). */
private val SheetKinds = mapOf("mute" to ("mute" to "Мут"), "ban_chat" to ("ban" to "Бан"))

/** Durations offered by the sanction sheet: label → days (0 is for ever). */
private val SheetDurations = listOf("1 день" to 1, "7 дней" to 7, "30 дней" to 30, "навсегда" to 0)

/**
 * A user's card and chats for a moderator (route moderator_user/{userId}): the card with its
 * sanction, entertainment, QPay and stars actions, then the user's chats.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModeratorUserScreen(
    api: QchatApi,
    userId: Long,
    userLabel: String,
    onBack: () -> Unit,
    onChatClick: (chatId: Long, title: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val summary = remember { mutableStateOf<JsonObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds a SheetKinds key. Null, or any key not in the map, shows no sanction sheet.
    val sanctionSheet = remember { mutableStateOf<String?>(null) }
    val qpayDelta = remember { mutableStateOf("") }
    val qpayOpen = remember { mutableStateOf(false) }
    val starsDelta = remember { mutableStateOf("") }
    val starsOpen = remember { mutableStateOf(false) }
    val chatRows = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Keyed on userId, so it reloads when the route changes to another user. If both requests
    // fail, the second message overwrites the first.
    LaunchedEffect(userId) {
        loading.value = true
        runCatching { parseJsonObject(api.moderatorUserSummary(userId)) }
            .onSuccess { summary.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
        runCatching { parseJsonArray(api.moderatorUserChats(userId)).decodeObjectList() }
            .onSuccess { chatRows.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
        // Runs after both requests whatever their outcome, because each one is wrapped in
        // runCatching.
        loading.value = false
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(userLabel) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = ModeratorUserChatsLazyColumn(
                summary, loading, error, userLabel, userId, sanctionSheet, scope, api, context,
                qpayDelta, qpayOpen, starsDelta, starsOpen, chatRows, onChatClick,
            ),
        )
    }
    // "mute" opens a mute sheet and "ban_chat" opens a ban sheet. The sheet has no confirm button;
    // picking a duration is the action.
    SheetKinds[sanctionSheet.value]?.let { (type, title) ->
        AlertDialog(
            onDismissRequest = ClearSanctionSheet(sanctionSheet),
            title = { Text(title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Four buttons: 1, 7 and 30 days, and 0 for a sanction with no end.
                    SheetDurations.forEach { (label, days) ->
                        OutlinedButton(
                            onClick = SanctionClickAction(scope, sanctionSheet, api, userId, type, days, title, label, context, summary),
                            modifier = Modifier.fillMaxWidth(),
                        ) { SanctionButtonLabel(label).invoke(this) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = ClearSanctionSheet(sanctionSheet), content = cancelLabel) },
        )
    }
    if (qpayOpen.value) {
        // QpaySubmitAction gets the open flag, the amount state and the summary, so the checks and
        // the closing happen inside it.
        AmountDialog("QPay, USDT (+/−)", qpayDelta, CloseQpayDialog(qpayOpen), QpaySubmitAction(scope, qpayDelta, context, qpayOpen, api, userId, summary))
    }
    if (starsOpen.value) {
        AmountDialog("★ Stars (+/−)", starsDelta, { starsOpen.value = false }) {
            // The trimmed text must parse as an Int: "-5" gives -5, while "1.5" or "abc" give null
            // and are refused like 0.
            val delta = starsDelta.value.trim().toIntOrNull()
            if (delta == null || delta == 0) {
                context.toast("Укажите число ≠ 0")
            } else {
                // The dialog closes before the request. The amount text is kept, so reopening the
                // dialog shows the last value.
                starsOpen.value = false
                scope.launch {
                    runCatching { parseJsonObject(api.moderatorAdjustStars(userId, ModStarsBalanceRequest(delta))) }
                        .onSuccess {
                            // Positive deltas get an explicit "+", and negative ones already carry
                            // "-". A delta of 5 shows "★ +5 · баланс N", where N is the reply's
                            // balance.
                            context.toast("★ ${if (delta > 0) "+" else ""}$delta · баланс ${it.num("balance")}")
                            reloadSummary(scope, api, userId, summary)
                        }
                        .onFailure { context.toast(ApiErrors.message(it, "Ошибка")) }
                }
            }
        }
    }
}

/** Asks for a signed amount; the submit action checks and sends it. */
@Composable
private fun AmountDialog(title: String, amount: MutableState<String>, onDismiss: () -> Unit, onSubmit: () -> Unit) {
    // Confirm does not close the dialog itself; closing is left to onSubmit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(amount.value, { amount.value = it }, singleLine = true, label = { Text("Сумма") }) },
        confirmButton = { TextButton(onClick = onSubmit, content = applyLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    )
}

/** Title of the chats section under the user's card. */
@Composable
internal fun ModeratorUserChatsSectionTitle() {
    Text("Чаты", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** One chat of the user, read from the current list at [index]. */
@Composable
internal fun ModeratorUserChatRow(userId: Long, onChatClick: (Long, String) -> Unit, chatRows: MutableState<List<JsonObject>>, index: Int) {
    // The row is read by index from the state's current list when it is composed, not from a copy
    // captured earlier.
    ModeratorUserChatItem(chatRows.value[index], userId, onChatClick)
}
