/*
 * Shows whichever chat tool the caller's shared state asks for: the tool sheet or dialog chosen in
 * the attachment menu, the schedule picker, a channel's join offer, and a channel post's comment
 * sheet. The caller owns the MutableState holders, and this code reads them to decide what to
 * compose and writes them to close things. Each sheet keeps its own remembered fields, starts its
 * network calls in the caller's scope, and writes the answers back into those fields, which
 * redraws the sheet. Weather and place results end up in the composer's text or go out as a
 * message. The weather and place sheets both use the same location-permission launcher.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.speech.RecognizerIntent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.CreateMessageCommentRequest
import com.wellalix.app.data.model.MessageCommentPreviewDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AttachAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The chat's tools that live outside the message rows: the attachment sheet's poll, weather, place,
 * FX and speech-to-text actions (the sheet puts the chosen one in [tool]), the
 * schedule picker ([showSchedulePicker]), the join sheet of a channel preview and a channel post's comments.
 */
@Composable
internal fun ChatToolsHost(
    tool: MutableState<AttachAction?>,
    viewModel: ChatViewModel,
    chatId: Long,
    isChannel: Boolean,
    messages: List<MessageDto>,
    currentUserId: Long,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    inputText: MutableState<String>,
    replyingTo: MutableState<MessageDto?>,
    showSchedulePicker: MutableState<Boolean>,
    showAttachMenu: MutableState<Boolean>,
    channelJoinKey: MutableState<String?>,
    channelJoinPreview: MutableState<ChannelPreviewDto?>,
    commentsForMessageId: MutableState<Long?>,
    commentPreviews: MutableState<Map<Long, MessageCommentPreviewDto>>,
    onOpenChat: (Long, String, String) -> Unit,
) {
    val context = LocalContext.current
    // Every tool gets this as its way to close: setting tool to null makes the when below match
    // nothing, so the sheet leaves composition and its remembered state is dropped.
    val close: () -> Unit = { tool.value = null }
    // the system recognizer's first result goes into the composer
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val text = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled recognizer, or one that returns no text, leaves the draft as it was.
        if (r.resultCode == Activity.RESULT_OK && !text.isNullOrBlank()) {
            // The trimmed draft and the recognised text are joined with one space, and empty parts
            // are dropped. For example, "Привет " plus "как дела" gives "Привет как дела", and an
            // empty draft plus "да" gives "да" with no leading space.
            inputText.value = listOf(inputText.value.trimEnd(), text).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }
    // Each branch is composed only while tool holds its action, so a sheet's state lives only as
    // long as the sheet is open. The else branch covers null and the menu's other actions.
    when (tool.value) {
        AttachAction.Poll -> PollCreateDialog(viewModel, close)
        AttachAction.Weather -> WeatherToolSheet(viewModel, chatId, scope, snackbarHostState, inputText, close)
        // The place text goes out as a reply to the message being replied to, if any. The reply
        // target is then cleared so the next message is not a reply as well.
        AttachAction.Place -> PlaceToolSheet(viewModel.api, scope, { viewModel.sendMessage(it, replyingTo.value?.id); replyingTo.value = null }, close)
        AttachAction.Fx -> FxToolSheet(viewModel.api, inputText, close)
        // Speech has no sheet. The effect clears tool first, so the branch leaves composition, and
        // choosing speech again enters it anew and starts a new effect.
        AttachAction.SpeechToText -> LaunchedEffect(Unit) {
            close()
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            // launch throws when no app can handle the recognition intent. runCatching catches
            // this so the screen does not crash.
            runCatching { speech.launch(intent) }.onFailure { snackbarHostState.showSnackbar("Распознавание речи недоступно") }
        }
        else -> Unit
    }
    // the composer's text goes out later
    if (showSchedulePicker.value) {
        // The picker stays open while showSchedulePicker is true. Each of its three options is an
        // action object that gets the composer text, the reply target, the snackbar and both menu
        // flags.
        AlertDialog(
            onDismissRequest = HideSchedulePickerAction(showSchedulePicker),
            title = { Text("Отложенное сообщение") },
            text = {
                Column {
                    TextButton(onClick = ScheduleIn5MinAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo)) { Text("Через 5 минут") }
                    TextButton(onClick = ScheduleIn60MinAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo), content = ScheduleInOneHourLabel.inOneHourLabel)
                    TextButton(onClick = SendScheduledAction(scope, viewModel, inputText, snackbarHostState, showSchedulePicker, showAttachMenu, replyingTo)) { Text("Завтра в это время") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = HideSchedulePickerAction(showSchedulePicker), content = ChatCancelLabel.cancelButtonLabel) },
        )
    }
    // a channel's preview (from an invite link or a mention) offers to join it
    channelJoinPreview.value?.let { preview ->
        val joining = remember { mutableStateOf(false) }
        // The dialog shows while a preview is set. The title falls back from the channel's title
        // to "@slug" to a generic word. joining is remembered inside the let, so it is dropped
        // when the preview is cleared and starts false for the next one. While joining is true,
        // the confirm button is disabled, so a second tap cannot start a second join.
        AlertDialog(
            onDismissRequest = ClearChannelJoinPreview(channelJoinPreview, channelJoinKey),
            title = { Text(preview.title ?: preview.slug?.let { "@$it" } ?: "Канал") },
            text = {
                Column {
                    // A blank description is left out instead of showing an empty line.
                    if (preview.description.isNotBlank()) Text(preview.description)
                    Text("Подписчиков: ${preview.memberCount}", color = MaterialTheme.colorScheme.secondary)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = JoinChannelAction(preview, viewModel, channelJoinKey, joining, onOpenChat, channelJoinPreview, scope, snackbarHostState),
                    enabled = !joining.value,
                ) { Text(if (joining.value) "Подписка…" else "Подписаться") }
            },
            dismissButton = { TextButton(onClick = ClearChannelJoinPreview(channelJoinPreview, channelJoinKey), content = ChatCancelLabel.cancelButtonLabel) },
        )
    }
    // the comment counts under a channel's posts (GET message-comments/preview), and the sheet of one post's comments
    val postIds = if (isChannel) messages.filter { it.id > 0 }.map { it.id } else emptyList()
    // Only positive ids are sent, and chats that are not channels get an empty list. The ids are
    // sent as one comma-separated string: ids 12 and 15 become "12,15". The effect restarts
    // whenever the id list changes or a comment sheet opens or closes.
    LaunchedEffect(postIds, commentsForMessageId.value) {
        // Nothing is fetched while a comment sheet is open. Closing it sets the value back to
        // null, which restarts the effect, so the counts are refreshed after the user has
        // commented.
        if (postIds.isEmpty() || commentsForMessageId.value != null) return@LaunchedEffect
        // The answer replaces the whole map, keyed by messageId. If the call fails, the old counts
        // stay and no error is shown.
        runCatching { viewModel.api.getMessageCommentPreviews(chatId, postIds.joinToString(",")) }
            .onSuccess { r -> commentPreviews.value = r.items.associateBy { it.messageId } }
    }
    // The sheet shows while a post id is set, and it lists what viewModel.comments currently
    // holds. loading is always passed as false.
    commentsForMessageId.value?.let { postId ->
        val comments = viewModel.comments.collectAsState()
        // sending is remembered inside the let, so each new opening of the sheet starts with it
        // false.
        val sending = remember { mutableStateOf(false) }
        ChannelCommentsSheet(
            messageId = postId,
            loading = false,
            comments = comments.value,
            sending = sending.value,
            onDismiss = { commentsForMessageId.value = null },
            onSend = { text, replyToId ->
                sending.value = true
                scope.launch {
                    // The text is trimmed, and a reply id of zero or below is sent as null, which
                    // makes a top-level comment: 0 becomes null and 42 stays 42. On success the
                    // post's comments are loaded again, so the new comment appears.
                    runCatching { viewModel.api.addMessageComment(chatId, postId, CreateMessageCommentRequest(text.trim(), replyToId.takeIf { it > 0 })) }
                        .onSuccess { viewModel.loadComments(postId) }
                        .onFailure { snackbarHostState.showSnackbar(ApiErrors.message(it)) }
                    // This runs after either outcome, because runCatching has already caught any
                    // failure. It re-enables sending.
                    sending.value = false
                }
            },
            onDelete = { id ->
                scope.launch {
                    // A comment is deleted by its own id. The same post's list is then reloaded so
                    // the deleted comment disappears.
                    runCatching { viewModel.api.deleteMessageComment(id) }
                        .onSuccess { viewModel.loadComments(postId) }
                        .onFailure { snackbarHostState.showSnackbar(ApiErrors.message(it)) }
                }
            },
            currentUserId = currentUserId,
        )
    }
}

/** The poll: a question, two to ten options, anonymous and multiple-choice flags (POST chats/{id}/messages, type poll). */
@Composable
private fun PollCreateDialog(viewModel: ChatViewModel, onClose: () -> Unit) {
    val question = remember { mutableStateOf("") }
    // The dialog starts with two empty options, the fewest it can send.
    val options = remember { mutableStateOf(listOf("", "")) }
    val anonymous = remember { mutableStateOf(false) }
    val multiple = remember { mutableStateOf(false) }
    // Closing goes through shown: once it turns false, the effect below calls onClose, which
    // clears the tool. The hide and send actions are given shown.
    val shown = remember { mutableStateOf(true) }
    LaunchedEffect(shown.value) { if (!shown.value) onClose() }
    // Options are trimmed and blank ones are dropped. For example, ["Да ", "", "Нет"] becomes
    // ["Да", "Нет"], and two options are enough, together with a non-blank question, to enable
    // Create.
    val filled = options.value.map { it.trim() }.filter { it.isNotEmpty() }
    ToolSheet(
        "Новый опрос",
        onDismiss = HidePollDialogAction(shown),
        buttons = {
            TextButton(onClick = HidePollDialogAction(shown), content = ChatCancelLabel.cancelButtonLabel)
            TextButton(
                onClick = SendPollAction(viewModel, filled, question, anonymous, multiple, shown),
                enabled = question.value.isNotBlank() && filled.size >= 2,
            ) { Text("Создать") }
        },
    ) {
        OutlinedTextField(question.value, PollQuestionChangeAction(question), label = { Text("Вопрос") }, modifier = Modifier.fillMaxWidth())
        // There is one field per option. Each edit goes to the option's index in the list.
        options.value.forEachIndexed { index, text ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    text, PollOptionTextChange(options, index),
                    label = { PollOptionLabel(index)() },
                    modifier = Modifier.weight(1f),
                )
                // Only the third option and later ones get a remove button, so the list never
                // drops below two entries.
                if (index >= 2) PollOptionRemoveButton(index, options)()
            }
        }
        // The add button disappears at ten options, which caps the list there.
        if (options.value.size < 10) TextButton(onClick = AddPollOption(options)) { Text("Добавить вариант") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(anonymous.value, PollAnonymousChange(anonymous)); Text("Анонимный")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(multiple.value, PollMultipleChange(multiple)); Text("Несколько ответов")
        }
    }
}

/** The tools' bottom sheet: a title, the tool's fields and its buttons at the end. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ToolSheet(title: String, onDismiss: () -> Unit, buttons: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls, so long content, such as ten poll options, can still be reached. The
        // buttons row comes last and is right-aligned.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp).verticalScroll(rememberScrollState())) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, content = buttons)
        }
    }
}

/** Location permission launcher whose grant runs [onGranted]. */
@Composable
private fun rememberLocationPermission(onGranted: () -> Unit): ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>> =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) onGranted()
    }

/**
 * Either the fine or the coarse location grant is enough. This matches the launcher, which runs
 * its callback when any requested permission is granted.
 */
private fun hasLocationPermission(context: Context) =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/** The weather of a city or of my place (GET tools/weather) goes out as a weather card or into the draft. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WeatherToolSheet(
    viewModel: ChatViewModel,
    chatId: Long,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    inputText: MutableState<String>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val api = viewModel.api
    val city = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // cardJson and draftText stay null until a lookup succeeds. The send and draft actions read
    // them.
    val cardJson = remember { mutableStateOf<String?>(null) }
    val draftText = remember { mutableStateOf<String?>(null) }
    // the permission's grant runs the same request again (a plain holder: no state write while composing)
    val requestHolder = remember { arrayOfNulls<() -> Unit>(1) }
    // The grant callback reads the holder when it fires, so it runs the request built by the
    // latest composition, with the current state holders.
    val locPerm = rememberLocationPermission { requestHolder[0]?.invoke() }
    val request = WeatherLocationRequest(context, locPerm, scope, loading, error, api, cardJson, draftText, city)
    // This is overwritten on every composition, so the holder always points at the newest request.
    requestHolder[0] = request
    ToolSheet(
        "Погода",
        onDismiss = onDismiss,
        buttons = {
            TextButton(onClick = WeatherToolSheetDraftAction({ inputText.value += it }, onDismiss, draftText)) { WeatherToolSheetButtonLabel(draftText)(this) }
            TextButton(onClick = WeatherToolSheetSendAction({ body -> scope.launch { sendWeatherMessage(api, chatId, body, viewModel, snackbarHostState) } }, onDismiss, cardJson, error)) { Text("Отправить") }
        },
    ) {
        OutlinedTextField(city.value, WeatherCityPicked(city), label = { Text("Город") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row {
            // Both lookup buttons are disabled while loading, so this sheet has at most one
            // weather request running at a time.
            TextButton(onClick = WeatherToolSheetRunAction(scope, city, error, loading, api, cardJson, draftText), enabled = !loading.value) { Text("Узнать погоду") }
            TextButton(onClick = request, enabled = !loading.value) { Text("Моё место") }
        }
        if (loading.value) Text("Загрузка…")
        draftText.value?.let { Text(it) }
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

/** The city's weather (GET tools/weather?q=): the card and its text come back, or the server's refusal. */
internal fun weatherToolSheetRunCity(
    scope: CoroutineScope,
    city: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    api: QchatApi,
    cardJson: MutableState<String?>,
    draftText: MutableState<String?>,
) {
    // A city that is empty after trimming, such as "  ", shows "Введите город" and makes no
    // network call.
    val q = city.value.trim()
    if (q.isEmpty()) { error.value = "Введите город"; return }
    runWeather(scope, error, loading, cardJson, draftText, city) { api.toolsWeather(q = q) }
}

/** My place's weather: asks for the location permission first, then reads the newest known fix (GET tools/weather?lat&lon). */
@Suppress("MissingPermission")
internal fun requestWeatherGeo(
    context: Context,
    locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: QchatApi,
    cardJson: MutableState<String?>,
    draftText: MutableState<String?>,
    city: MutableState<String>,
) {
    // Without permission, the request is launched and nothing else happens. The grant later
    // replays the request through the holder, and this time it gets past this check.
    if (!hasLocationPermission(context)) {
        locPerm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        return
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only cached fixes are read, and no new fix is requested. Each provider call is wrapped, so a
    // provider that fails or has no fix simply adds nothing. The newest fix wins: a GPS fix ten
    // minutes old loses to a network fix one minute old.
    val loc = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
    // With no cached fix from either provider, the user is asked to type a city instead.
    if (loc == null) { error.value = "Не удалось определить координаты. Введите город вручную."; return }
    runWeather(scope, error, loading, cardJson, draftText, city) { api.toolsWeather(lat = loc.latitude, lon = loc.longitude) }
}

private fun runWeather(
    scope: CoroutineScope,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    cardJson: MutableState<String?>,
    draftText: MutableState<String?>,
    city: MutableState<String>,
    call: suspend () -> JsonObject,
) {
    // loading is set and the old error cleared before the coroutine starts, so the buttons disable
    // at once.
    loading.value = true
    error.value = ""
    scope.launch {
        runCatching { call() }
            .onSuccess { r ->
                val built = buildWeather(r, city.value.trim())
                cardJson.value = built.cardJson
                draftText.value = built.text
                // The field takes the server's place name, so a later city search uses it.
                r.str("city", "name")?.let { city.value = it }
            }
            .onFailure { error.value = ApiErrors.message(it) }
        // This is reached after either outcome, because runCatching has caught the failure.
        loading.value = false
    }
}

private fun JsonObject.str(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k -> (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } }

/** The weather card (the server's answer with kind "weather") and its one-line text. */
internal fun buildWeather(r: JsonObject, fallbackCity: String): WeatherBuilt {
    val place = r.str("city", "name") ?: fallbackCity
    val temp = r.str("temp", "temperature")
    val desc = r.str("description", "summary", "condition").orEmpty()
    // Missing parts are dropped. With temp 21.5 and "ясно" the text is "🌤 Москва: 21.5°C ясно";
    // with neither it is just "🌤 Москва:".
    val text = listOfNotNull("🌤 $place:", temp?.let { "$it°C" }, desc.ifBlank { null }).joinToString(" ")
    // kind and text are put first, and every server field is copied after them. A server field
    // named kind or text therefore replaces them.
    val card = buildJsonObject { put("kind", JsonPrimitive("weather")); put("text", JsonPrimitive(text)); r.forEach { (k, v) -> put(k, v) } }
    return WeatherBuilt(card.toString(), text, text)
}

/** A place found by address or by my location (GET tools/osm-embed) goes out as "📍 label + map link". */
@Composable
private fun PlaceToolSheet(api: QchatApi, scope: CoroutineScope, onSendText: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val embedUrl = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    // This launcher's callback does the location lookup itself. It sets loading before launching
    // so the buttons disable at once.
    val locPerm = rememberLocationPermission {
        loading.value = true
        scope.launch { PlaceToolSheetLocPermLookup(context, error, loading, query, api, embedUrl, label)(this) }
    }
    ToolSheet(
        "Место",
        onDismiss = onDismiss,
        buttons = {
            TextButton(onClick = onDismiss, content = ChatCancelLabel.cancelButtonLabel)
            TextButton(onClick = PlaceToolSheetSendAction(onSendText, onDismiss, embedUrl, error, label)) { Text("Отправить") }
        },
    ) {
        OutlinedTextField(query.value, PlaceToolSheetQueryAction(query), label = { Text("Адрес или место") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row {
            TextButton(onClick = PlaceToolSheetLookupAction(scope, query, error, loading, api, embedUrl, label), enabled = !loading.value) { Text("Найти") }
            TextButton(onClick = PlaceToolSheetLocationAction(locPerm), enabled = !loading.value) { Text("Моё место") }
        }
        if (loading.value) Text("Загрузка…")
        // The label line shows only once a map link has been found.
        if (embedUrl.value.isNotBlank()) Text("📍 ${label.value}")
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}

/** Looks an address up (GET tools/osm-embed?q=); the map link and its label come back, or the server's refusal. */
internal fun placeToolSheetLookup(
    scope: CoroutineScope,
    query: MutableState<String>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    api: QchatApi,
    embedUrl: MutableState<String>,
    label: MutableState<String>,
) {
    val q = query.value.trim()
    // An address that is empty after trimming shows "Введите адрес" and makes no call.
    if (q.isEmpty()) { error.value = "Введите адрес"; return }
    loading.value = true
    error.value = ""
    scope.launch {
        runCatching { api.toolsOsmEmbed(q) }
            .onSuccess { placeToolSheetApplyResult(embedUrl, label, error, it, q) }
            .onFailure { error.value = ApiErrors.message(it) }
        // This runs after success or failure alike, because the failure has already been caught.
        loading.value = false
    }
}

/** The osm-embed answer: its map link and label (else [fallbackLabel]); no link means nothing was found. */
internal fun placeToolSheetApplyResult(
    embedUrl: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String>,
    r: JsonObject,
    fallbackLabel: String,
) {
    val url = r.str("embedUrl", "url", "link")
    // With no link under any of the three keys, the previous link and label stay, and only the
    // error is set.
    if (url == null) { error.value = "Место не найдено"; return }
    embedUrl.value = url
    // Without a label key, the searched text itself becomes the label.
    label.value = r.str("label", "displayName", "display_name", "name") ?: fallbackLabel
    error.value = ""
}

/** Today's currency rates (GET tools/fx) go into the composer. */
@Composable
private fun FxToolSheet(api: QchatApi, inputText: MutableState<String>, onDismiss: () -> Unit) {
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    ToolSheet(
        "Курсы валют",
        onDismiss = onDismiss,
        buttons = { TextButton(onClick = FxToolSheetInsertAction({ inputText.value += it }, onDismiss, draft)) { Text("В черновик") } },
    ) {
        // the rates load once the sheet's own composition reads them
        LaunchedEffect(Unit) { loadFxRates(api, draft, error) }
        // The rates show once loaded, the error shows once it is set, and "Загрузка…" shows while
        // both are blank.
        if (draft.value.isNotBlank()) Text(draft.value)
        if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
        if (draft.value.isBlank() && error.value.isBlank()) Text("Загрузка…")
    }
}

/** Today's rates against the dollar (GET tools/fx) as the draft's lines, or the server's refusal. */
private suspend fun loadFxRates(api: QchatApi, draft: MutableState<String>, error: MutableState<String>) {
    runCatching { api.toolsFx() }
        .onSuccess { r ->
            val base = r.str("base") ?: "USD"
            val rates = (r["rates"] as? JsonObject).orEmpty()
            // Missing or non-object rates give an empty map, so the draft is only the header line.
            // For example, {"rates":{"EUR":0.92}} gives "💱 Курсы USD" and then "1 USD = 0.92 EUR".
            draft.value = rates.entries.joinToString("\n", prefix = "💱 Курсы $base\n") { (k, v) -> "1 $base = ${v.jsonPrimitive.content} $k" }
        }
        .onFailure { error.value = ApiErrors.message(it) }
}
