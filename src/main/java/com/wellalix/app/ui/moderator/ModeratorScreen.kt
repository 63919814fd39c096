/*
 * Builds the moderator panel: a top bar with a section menu, a scrollable tab row and, below it,
 * the one tab picked by a shared integer index. Each tab is its own composable that owns its
 * remembered state and starts its server requests in a LaunchedEffect keyed on Unit, so a tab
 * fetches when it enters composition and loses its state when another tab replaces it. Server
 * replies are parsed into JSON objects or arrays and read field by field, or decoded into DTOs.
 * Failures become an error line or a toast, built from ApiErrors.message with a Russian fallback
 * text.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModOnlineUserDto
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.time.LocalDate
import java.time.ZoneOffset

/** Tab titles, in the order of the panel's tab index. */
private val ModeratorTabs = listOf("Статистика", "Онлайн", "Жалобы", "Пользователи", "Санкции", "Сообщения", "Рассылка", "Qubi", "Журнал")

/**
 * The moderator panel (route "moderator"). Every tab reads /api/moderator, which the server
 * refuses to anyone but a moderator: the refusal is shown instead of the tab's content.
 *
 * @param onUserClick opens a user's card (route moderator_user/{id}).
 * @param onOpenModChat opens a user's chat (userId, userLabel, chatId, chatTitle).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModeratorScreen(
    api: QchatApi,
    onBack: () -> Unit,
    onUserClick: (UserDto) -> Unit,
    onOpenModChat: (Long, String, Long, String) -> Unit,
) {
    // Index into ModeratorTabs, shared by the dropdown menu and the tab row; plain remember keeps
    // it only while the screen stays in composition.
    val tab = remember { mutableIntStateOf(0) }
    val menuOpen = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Панель модератора") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                },
                actions = {
                    IconButton(onClick = { setMenuOpen(menuOpen, true) }) { Icon(Icons.Default.Menu, contentDescription = "Разделы") }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = ModeratorPanelMenuCloseAction(menuOpen)) {
                        ModeratorTabs.forEachIndexed { i, title ->
                            DropdownMenuItem(text = { Text(title) }, onClick = ModeratorPanelTabSelectAction(i, tab, menuOpen))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Keyed on the state object itself, which lives as long as the screen, so the select
            // action is built once rather than on every recomposition.
            val select = remember(tab) { tabSelectAction(tab) }
            ScrollableTabRow(selectedTabIndex = tab.intValue, edgePadding = 8.dp) {
                ModeratorTabs.forEachIndexed { i, title ->
                    Tab(selected = tab.intValue == i, onClick = { select(i) }, text = { Text(title) })
                }
            }
            // Indexes 0–7 pick their tabs by position in ModeratorTabs; any other value, including
            // 8 ("Журнал"), falls to the audit tab.
            when (tab.intValue) {
                0 -> StatsTab(api, onUserClick)
                1 -> OnlineTab(api, onUserClick)
                2 -> ReportsTab(api, onUserClick, onOpenModChat)
                3 -> UsersTab(api, onUserClick)
                4 -> SanctionsTab(api, onUserClick)
                5 -> MessagesTab(api, onOpenModChat)
                6 -> AnnounceTab(api)
                7 -> QubiTab(api)
                else -> AuditTab(api)
            }
        }
    }
}

/** A tab's list with its common padding and spacing. */
@Composable
private fun TabList(content: LazyListScope.() -> Unit) {
    // Every tab except the stats detail passes its items through here, so spacing changes apply to
    // all tabs at once.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * A composable getter because it reads MaterialTheme.colorScheme, which exists only during
 * composition; a new Modifier is built on each access.
 */
private val CardModifier: Modifier
    @Composable get() = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))

@Composable
private fun StatsTab(api: QchatApi, onUserClick: (UserDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val toast = toastHandler(LocalContext.current)
    val stats = remember { mutableStateOf<JsonObject?>(null) }
    val stars = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val detailTitle = remember { mutableStateOf("") }
    val detailEmpty = remember { mutableStateOf("") }
    val detailLoading = remember { mutableStateOf(false) }
    val detailUsers = remember { mutableStateOf<List<ModDetailUser>>(emptyList()) }
    val versionPlatform = remember { mutableStateOf("android") }
    val versionFilter = remember { mutableStateOf("outdated") }
    // The two requests run one after the other. Only a stats failure is shown; a stars failure is
    // dropped and leaves stars null.
    LaunchedEffect(Unit) {
        runCatching { parseJsonObject(api.moderatorStats()) }
            .onSuccess { stats.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
        runCatching { parseJsonObject(api.moderatorStarsStats()) }.onSuccess { stars.value = it }
    }
    val s = stats.value
    // Today's date in UTC, in ISO form, handed to the messages-today card's action as the day to
    // open.
    val today = LocalDate.now(ZoneOffset.UTC).toString()
    // Each inner list is one visual row of one or two cards. The grid stays empty until the main
    // stats arrive, and that includes the stars row, even when the stars reply came back.
    val rows = if (s == null) emptyList() else listOf(
        listOf(ModStatCard("Пользователи", "${s.num("users")}", "новых сегодня ${s.num("newUsersToday")}"), ModStatCard("В сети", "${s.num("online")}")),
        listOf(
            ModStatCard("Сообщений сегодня", "${s.num("messagesToday")}", "всего ${s.num("messages")}",
                ModeratorStatsDayOpen(today, api, scope, detailTitle, detailEmpty, detailLoading, detailUsers, toast)),
            ModStatCard("Чаты", "${s.num("chats")}"),
        ),
        listOf(
            ModStatCard("Жалобы открытые", "${s.num("reportsOpen")}"),
            ModStatCard("Санкции", "${s.num("sanctions")}"),
        ),
        listOf(
            ModStatCard("Версии", versionPlatform.value, "устаревшие",
                OpenVersionsAction("outdated", versionPlatform, versionFilter, api, scope, detailTitle, detailEmpty, detailLoading, detailUsers, toast)),
            ModStatCard("Активные за неделю", "→", "", {
                // A non-blank title is what makes the detail section below appear. The old list is
                // cleared first so that the previous section's users don't show under the new
                // title.
                detailTitle.value = "Активные за неделю"
                detailUsers.value = emptyList()
                scope.launch {
                    detailLoading.value = true
                    // Each item becomes a ModDetailUser with a "сообщений N" subtitle. A reply
                    // without "items" gives an empty list, which shows as "Пусто".
                    runCatching { parseJsonObject(api.moderatorActiveUsers("week")) }
                        .onSuccess { root ->
                            detailUsers.value = root.arr("items")?.decodeObjectList().orEmpty()
                                .map { ModDetailUser(it.longNum("id"), it.str("displayName"), "сообщений ${it.num("messages")}") }
                        }
                        .onFailure { toast(ApiErrors.message(it, "Ошибка")) }
                    // Reached after success and after failure alike, because runCatching absorbs
                    // the error. Without it the placeholder would stay at "Загрузка…".
                    detailLoading.value = false
                }
            }),
        ),
        listOf(ModStatCard("★ Звёзды на руках", "${stars.value.num("totalBalance")}", "выдано ${stars.value.num("issued")} · потрачено ${stars.value.num("spent")}")),
    )
    TabList {
        error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        // Each row is keyed by its first card's key, so those keys must be unique across rows; a
        // duplicate key makes LazyColumn throw.
        items(rows.size, key = ItemKeyFunction({ row -> row.first().key }, rows), contentType = ItemContentTypeFunction({ "stats" }, rows)) { i ->
            // Called directly: a composable class can't be handed on as a function value.
            ModStatRows(rows).invoke(this, i)
        }
        // "Закрыть" only blanks the title. The fetched users stay in state but are hidden with the
        // section.
        if (detailTitle.value.isNotBlank()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(detailTitle.value, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = { detailTitle.value = "" }) { Text("Закрыть") }
                }
            }
            // The placeholder appears only while the list is empty: "Загрузка…" during a fetch,
            // then the action's own empty text, or "Пусто" when that text is blank.
            if (detailUsers.value.isEmpty()) {
                item { Text(if (detailLoading.value) "Загрузка…" else detailEmpty.value.ifBlank { "Пусто" }) }
            }
            items(detailUsers.value) { u ->
                Column(CardModifier.clickable(onClick = UserClickAction(onUserClick, u)).padding(12.dp)) {
                    // A user with a blank display name is shown by id, for example "id 42".
                    Text(u.displayName.ifBlank { "id ${u.id}" })
                    // A blank subtitle becomes null and listOfNotNull drops it, so no stray " · "
                    // is left. For example, subtitle "" and count "3" print just "3".
                    Text(listOfNotNull(u.subtitle.ifBlank { null }, u.count).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun OnlineTab(api: QchatApi, onUserClick: (UserDto) -> Unit) {
    // Loaded once when the tab opens; there is no refresh short of leaving and reopening the tab.
    val online = remember { mutableStateOf<List<ModOnlineUserDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { parseJsonArray(api.moderatorOnline()).map { ModJson.decodeFromJsonElement<ModOnlineUserDto>(it) } }
            .onSuccess { online.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
    }
    val users = online.value
    TabList {
        // The header line shows the error text instead of the count when the fetch failed; the
        // count is then 0, because the list stays empty.
        item { Text(error.value ?: "В сети: ${users.size}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(users.size, key = ModeratorOnlineTabKey(ModeratorOnlineUserKey, users), contentType = ModeratorOnlineTabContentType) { i ->
            val u = users[i]
            Row(CardModifier.clickable(onClick = ModeratorOnlineUserClick(onUserClick, u)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.displayName, 40.dp, avatarUrl = u.avatarUrl)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(u.displayName.ifBlank { "Пользователь" })
                    // The prefix is stripped before "@" is added, so "@name" and "name" both print
                    // as "@name".
                    u.username?.let { Text("@${it.removePrefix("@")}", style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
    }
}

@Composable
private fun ReportsTab(api: QchatApi, onUserClick: (UserDto) -> Unit, onOpenModChat: (Long, String, Long, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val toast = toastHandler(LocalContext.current)
    val reports = remember { mutableStateOf<List<ModReportDto>>(emptyList()) }
    // Remembered once, so the button and each report item share the same reload action.
    val reload = remember { loadReportsAction(scope, api, reports) }
    // The first load runs inside the effect; later loads come from the "Обновить" button or from
    // an item via reload.
    LaunchedEffect(Unit) { loadReports(api, reports) }
    TabList {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The count is the size of the loaded list, which is 0 before the first load
                // finishes.
                Text("Открытые жалобы: ${reports.value.size}", modifier = Modifier.weight(1f))
                TextButton(onClick = reload) { Text("Обновить") }
            }
        }
        // Items are keyed by ModeratorReportIdSelector, so two reports with the same key would
        // make LazyColumn throw.
        items(reports.value, key = ModeratorReportIdSelector) { r ->
            ModeratorReportItem(r, userLabelClickAction(onUserClick), onOpenModChat, toast, scope, api, reload)
        }
    }
}

@Composable
private fun UsersTab(api: QchatApi, onUserClick: (UserDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each edit restarts the search effect below with the trimmed query.
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<UserDto>>(emptyList()) }
    val sanctionTarget = remember { mutableStateOf<UserDto?>(null) }
    val sanctionType = remember { mutableStateOf("mute") }
    val sanctionDays = remember { mutableStateOf("7") }
    val sanctionReason = remember { mutableStateOf("") }
    // Restarted on every edit: the task's own delay debounces typing.
    LaunchedEffect(query.value) { ModeratorUserSearchTask(query.value.trim(), loading, error, api, results).run() }
    // Built once around the sanction state objects; they read the current values of those states
    // whenever they run.
    val onMute = remember { muteTargetAction(sanctionType, sanctionDays, sanctionReason, sanctionTarget) }
    val onBan = remember { banTargetAction(sanctionType, sanctionDays, sanctionReason, sanctionTarget) }
    TabList {
        item {
            OutlinedTextField(
                value = query.value,
                onValueChange = queryChangeAction(query),
                modifier = Modifier.fillMaxWidth(),
                placeholder = userSearchPlaceholder,
                leadingIcon = userSearchIcon,
                singleLine = true,
            )
        }
        // The error line and the result list can show together; the error state is handed to the
        // search task with the results.
        error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        // "Загрузка…" shows only when there is nothing to show yet, so earlier results stay on
        // screen while a new search runs.
        if (loading.value && results.value.isEmpty()) item { Text("Загрузка…") }
        // The row reads the list when it is laid out: the lazy list can take a new count before
        // this tab recomposes, so a list captured at composition could be shorter than the count.
        items(results.value.size, key = { results.value[it].id }) { i ->
            ModeratorSearchItemContent(results.value, onUserClick, onMute, onBan)(this, i)
        }
    }
    // The dialog is present exactly while a target is set; both dismiss paths use the same clear
    // action.
    sanctionTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = ModeratorSanctionTargetClearAction(sanctionTarget),
            title = { Text("${if (sanctionType.value == "ban") "Бан" else "Мут"} · ${target.displayName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The two chips set the sanction type; the dialog title follows it, "Бан"
                        // for "ban" and "Мут" for anything else.
                        listOf("mute" to "Мут", "ban" to "Бан").forEach { (type, label) ->
                            FilterChip(selected = sanctionType.value == type, onClick = { sanctionType.value = type }, label = { Text(label) })
                        }
                    }
                    // The days are kept as raw text here; the submit action receives the state and
                    // reads it when pressed.
                    OutlinedTextField(sanctionDays.value, { sanctionDays.value = it }, label = { Text("Дней (0 — навсегда)") }, singleLine = true)
                    OutlinedTextField(sanctionReason.value, { sanctionReason.value = it }, label = { Text("Причина") })
                }
            },
            confirmButton = {
                TextButton(onClick = ModeratorSanctionSubmitAction(scope, sanctionTarget, sanctionDays, api, sanctionType, sanctionReason, context), content = applyLabel)
            },
            dismissButton = { TextButton(onClick = ModeratorSanctionTargetClearAction(sanctionTarget), content = cancelLabel) },
        )
    }
}

@Composable
private fun SanctionsTab(api: QchatApi, onUserClick: (UserDto) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each sanction stays a raw JSON object and is read by field name when drawn.
    val sanctions = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { parseJsonArray(api.moderatorSanctions()).decodeObjectList() }
            .onSuccess { sanctions.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
    }
    // Remembered once and given the sanctions state, which it receives along with the api and
    // context.
    val onClear = remember { clearSanctionAction(scope, api, context, sanctions) }
    val onOpen = remember { userClickAction(onUserClick) }
    val list = sanctions.value
    TabList {
        item { Text(error.value ?: "Активные санкции: ${list.size}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The list has no item keys, so items follow their position; a removed sanction shifts the
        // rows below it.
        items(list.size, contentType = SanctionItemContentType(SanctionNullKey, list)) { i ->
            val s = list[i]
            Column(CardModifier.padding(12.dp)) {
                // A blank name falls back to "id <userId>". Any type other than "mute" is labelled
                // "Бан".
                Text("${s.str("displayName").ifBlank { "id ${s.longNum("userId")}" }} · ${if (s.str("type") == "mute") "Мут" else "Бан"}")
                // A blank "until" becomes null and shows as "навсегда"; any other value is
                // formatted by QchatTime.formatSession.
                Text(
                    "до ${s.str("until").ifBlank { null }?.let { QchatTime.formatSession(it) } ?: "навсегда"} · ${s.str("reason")}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    TextButton(onClick = SanctionOpenAction(onOpen, s), content = openSanctionUserLabel)
                    TextButton(onClick = SanctionClearAction(onClear, s)) { Text("Снять") }
                }
            }
        }
    }
}

@Composable
private fun MessagesTab(api: QchatApi, onOpenModChat: (Long, String, Long, String) -> Unit) {
    val scope = rememberCoroutineScope()
    val toast = toastHandler(LocalContext.current)
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val searched = remember { mutableStateOf(false) }
    // Rebuilt only when the callback passed in changes.
    val onOpen = remember(onOpenModChat) { OpenModChatHandler(onOpenModChat) }
    TabList {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query.value, queryChangeAction(query), Modifier.weight(1f), placeholder = messageSearchPlaceholder, singleLine = true)
                // The query is trimmed at press time, and a blank query sends nothing.
                TextButton(onClick = {
                    val q = query.value.trim()
                    if (q.isNotEmpty()) scope.launch {
                        // A successful search replaces the hits wholesale. A failure only toasts
                        // and keeps the previous hits.
                        runCatching { parseJsonArray(api.moderatorSearchMessages(q)).decodeObjectList() }
                            .onSuccess { hits.value = it; searched.value = true }
                            .onFailure { toast(ApiErrors.message(it, "Ошибка поиска")) }
                    }
                }) { Text("Найти") }
            }
        }
        // "Ничего не найдено" needs a search that succeeded; it stays hidden before the first
        // search and after failures.
        if (searched.value && hits.value.isEmpty()) item { Text("Ничего не найдено") }
        items(hits.value.size) { i -> ModeratorMsgSearchTabItem(hits.value, i, onOpen) }
    }
}

@Composable
private fun AnnounceTab(api: QchatApi) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    val media = remember { mutableStateOf("") }
    // Segment ids: "self", "user", "online", "all"; the default is "self".
    val seg = remember { mutableStateOf("self") }
    val targetId = remember { mutableStateOf("") }
    val asDm = remember { mutableStateOf(false) }
    val stats = remember { mutableStateOf("") }
    val replies = remember { mutableStateOf<List<JsonObject>?>(null) }
    val setStats = remember { AnnounceStatsSetter(stats) }
    // The status line appears only when the reply carries a "stats" object. A failure or a missing
    // object leaves it blank, and it is hidden.
    LaunchedEffect(Unit) {
        runCatching { parseJsonObject(api.moderatorAnnounceStats()) }.onSuccess { root ->
            root["stats"].asObj()?.let { st ->
                setStats("Сейчас активно · прочитали ${st.num("readCount")} / ${st.num("targetCount")} · ответов ${st.num("replyCount")}")
            }
        }
    }
    TabList {
        item {
            OutlinedTextField(text.value, BroadcastTextSetter(text), Modifier.fillMaxWidth(), placeholder = announceTextPlaceholder, minLines = 3)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val setSeg = BroadcastSegSetter(seg)
                listOf("self" to "Себе", "user" to "Пользователю", "online" to "В сети", "all" to "Всем").forEach { (id, label) ->
                    FilterChip(selected = seg.value == id, onClick = { setSeg(id) }, label = { Text(label) })
                }
            }
        }
        // The id field shows only for the "user" segment. Its text is kept when another segment is
        // picked.
        if (seg.value == "user") {
            item { OutlinedTextField(targetId.value, BroadcastTargetIdSetter(targetId), label = { Text("id пользователя") }, singleLine = true) }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(media.value, BroadcastMediaSetter(media), Modifier.weight(1f), label = { Text("Ссылка на медиа") }, singleLine = true)
                // The clear button appears only while a link is entered.
                if (media.value.isNotBlank()) TextButton(onClick = { BroadcastMediaSetter(media)("") }, content = removeMediaLabel)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Также в личные сообщения", modifier = Modifier.weight(1f))
                Switch(checked = asDm.value, onCheckedChange = BroadcastAsDmSetter(asDm))
            }
        }
        item {
            // The action receives every field's state object and reads their values when pressed;
            // the button stays disabled while the text is blank.
            Button(
                onClick = AnnounceAction(scope, targetId, seg, context, api, text, media, asDm, stats),
                enabled = text.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = showAnnounceLabel,
            )
        }
        // Hidden while blank, before the stats load and when nothing has set it.
        if (stats.value.isNotBlank()) item { Text(stats.value, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item {
            // The replies belong to the first entry of the announcement list. With no
            // announcements the result is an empty list, which shows "Ответов нет".
            OutlinedButton(onClick = {
                scope.launch {
                    runCatching {
                        val last = parseJsonArray(api.moderatorAnnounceList()).decodeObjectList().firstOrNull()
                        if (last == null) emptyList() else parseJsonArray(api.moderatorAnnounceReplies(last.str("id"))).decodeObjectList()
                    }.onSuccess { replies.value = it }.onFailure { toast(context, ApiErrors.message(it, "Ошибка")) }
                }
            }, content = announceRepliesLabel)
        }
        // Null until the button first succeeds, so the whole replies section stays hidden until
        // then.
        replies.value?.let { list ->
            if (list.isEmpty()) item { Text("Ответов нет") }
            items(list) { r -> Text("${r.str("displayName")}: ${r.str("text")}", modifier = CardModifier.padding(12.dp)) }
        }
    }
}

@Composable
private fun QubiTab(api: QchatApi) {
    val scope = rememberCoroutineScope()
    val toast = toastHandler(LocalContext.current)
    val feat = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        runCatching { parseJsonObject(api.moderatorQubiFeatures()) }
            .onSuccess { feat.value = it.obj("features") ?: it }
            .onFailure { toast(ApiErrors.message(it, "Ошибка")) }
    }
    // The toggle keeps the whole answer, the trial only its "features": both are read here.
    val slots = JsonObject(feat.value?.let { it.obj("features") ?: it }?.filterKeys { it != "ok" }.orEmpty())
    TabList {
        // One row per remaining key, in the object's key order.
        items(slots.keys.toList()) { id ->
            val on = slots.bool(id)
            Row(CardModifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(id, modifier = Modifier.weight(1f))
                // busy is set before the coroutine starts, which disables every switch and trial
                // button at once. The lambda ignores the new checked value and passes the current
                // one, on, to toggleNeuroFeature along with feat and busy.
                Switch(checked = on, enabled = !busy.value, onCheckedChange = {
                    busy.value = true
                    scope.launch { toggleNeuroFeature(id, on, api, toast, id, feat, busy) }
                })
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Trial lengths in days; each button passes its number to startNeuroTrial.
                listOf(3, 7, 30).forEach { days ->
                    OutlinedButton(enabled = !busy.value, onClick = {
                        busy.value = true
                        scope.launch { startNeuroTrial(days, api, toast, feat, busy) }
                    }) { OutlinedButtonLabel("Пробный $days дн.").invoke(this) }
                }
            }
        }
    }
}

@Composable
private fun AuditTab(api: QchatApi) {
    // Loaded once on open; the list shows in server order.
    val entries = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { parseJsonArray(api.moderatorAudit()).decodeObjectList() }
            .onSuccess { entries.value = it }
            .onFailure { error.value = ApiErrors.message(it, "Ошибка") }
    }
    TabList {
        item(content = auditIntroItem)
        error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
        items(entries.value) { e ->
            Column(CardModifier.padding(12.dp)) {
                Text("${e.str("moderatorName")} · ${e.str("action")}")
                Text(
                    listOf(e.str("detail"), QchatTime.formatSession(e.str("createdAt"))).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
