/*
 * Holds the moderator panel's small state writers and readers, its report-action factories and its
 * detail loaders. openDay and openVersions set the detail title, then hand openDetail a suspend
 * loader that parses one stats endpoint into ModDetailUser rows and also writes the summary text
 * into detailEmpty as a side effect. openDetail resets the detail state, marks it loading, runs
 * the loader in the given scope and stores either the rows or an error toast. reloadSummary
 * refreshes a user card in the background and says nothing when the request fails.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModMessagePreviewDto
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.data.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/* The panel's state writers and loaders that its tabs, tasks and actions call. */

internal fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) { menuOpen.value = open }

internal fun setTab(tab: MutableIntState, index: Int) { tab.intValue = index }

internal fun setLoading(loading: MutableState<Boolean>, on: Boolean) { loading.value = on }

internal fun setError(error: MutableState<String?>, message: String?) { error.value = message }

internal fun setResults(results: MutableState<List<UserDto>>, users: List<UserDto>) { results.value = users }

internal fun setSanctionTarget(target: MutableState<UserDto?>, user: UserDto?) { target.value = user }

internal fun getSanctionTarget(target: MutableState<UserDto?>): UserDto? = target.value

internal fun getSanctionDays(days: MutableState<String>): String = days.value

internal fun getSanctionType(type: MutableState<String>): String = type.value

internal fun getSanctionReason(reason: MutableState<String>): String = reason.value

/** Reloads the user card after a change; a failed load keeps the old card. */
internal fun reloadSummary(scope: CoroutineScope, api: QchatApi, userId: Long, summary: MutableState<JsonObject?>) {
    // The job is not kept and the failure branch is absent, so a failed reload gives the user no
    // message, unlike openDetail.
    scope.launch {
        runCatching { parseJsonObject(api.moderatorUserSummary(userId)) }.onSuccess { summary.value = it }
    }
}

/**
 * Runs the task in the caller's coroutine and returns its result, so the caller can wait for the
 * resolve to finish.
 */
internal suspend fun resolveReport(api: QchatApi, r: ModReportDto, toast: (String) -> Unit, onReload: () -> Unit) =
    ModeratorReportResolveTask(api, r, toast, onReload).run()

/**
 * Returns the action object typed as () -> Unit, so a click handler can take it directly; the task
 * runs in the captured scope.
 */
internal fun resolveReportAction(scope: CoroutineScope, api: QchatApi, r: ModReportDto, toast: (String) -> Unit, onReload: () -> Unit): () -> Unit =
    ReportResolveAction(scope, api, r, toast, onReload)

internal fun banReportAction(scope: CoroutineScope, api: QchatApi, userId: Long, toast: (String) -> Unit): () -> Unit =
    BanReportAction(scope, api, userId, toast)

internal fun muteReportAction(scope: CoroutineScope, api: QchatApi, userId: Long, toast: (String) -> Unit): () -> Unit =
    MuteReportAction(scope, api, userId, toast)

internal fun openReportTargetAction(
    r: ModReportDto,
    onOpenUser: (Long, String) -> Unit,
    preview: ModMessagePreviewDto?,
    onOpenChat: (Long, String, Long, String) -> Unit,
    toast: (String) -> Unit,
): () -> Unit = OpenReportTargetAction(r, onOpenUser, preview, onOpenChat, toast)

/** Opens the detail list of one day of the dashboard: its counts and the users who wrote that day. */
internal fun openDay(
    api: QchatApi,
    scope: CoroutineScope,
    detailTitle: MutableState<String>,
    detailEmpty: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    detailUsers: MutableState<List<ModDetailUser>>,
    toast: (String) -> Unit,
    day: String,
) {
    // The title is set before loading starts, so it shows the new day even if the request fails.
    detailTitle.value = "День $day"
    openDetail(scope, detailEmpty, detailLoading, detailUsers, toast) {
        val root = parseJsonObject(api.moderatorDayStats(day))
        // Written inside the loader, so this summary appears before the rows are stored; a missing
        // count prints as 0.
        detailEmpty.value = "Сообщений ${root.num("messages")} · новых ${root.num("newUsers")} · активных ${root.num("activeUsers")}"
        root.arr("users")?.decodeObjectList().orEmpty().map {
            // Example: {"id":7,"messages":3} becomes ModDetailUser(7, "", "id 7", "3"); a missing
            // messages field gives null rather than "".
            ModDetailUser(it.longNum("id"), it.str("displayName"), it.str("username").ifBlank { "id ${it.longNum("id")}" }, it.str("messages").ifBlank { null })
        }
    }
}

/** Opens the users of one platform whose app version is of [kind] ("outdated", "all"). */
internal fun openVersions(
    versionPlatform: MutableState<String>,
    versionFilter: MutableState<String>,
    api: QchatApi,
    scope: CoroutineScope,
    detailTitle: MutableState<String>,
    detailEmpty: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    detailUsers: MutableState<List<ModDetailUser>>,
    toast: (String) -> Unit,
    platform: String,
    kind: String,
) {
    // The platform and filter are stored before the load, so the selection follows the click even
    // when the load fails.
    versionPlatform.value = platform
    versionFilter.value = kind
    detailTitle.value = "Версии · $platform"
    openDetail(scope, detailEmpty, detailLoading, detailUsers, toast) {
        val root = parseJsonObject(api.moderatorVersionStats(platform, kind))
        // A blank or missing latest version is shown as a dash.
        detailEmpty.value = "Нет устройств · последняя ${root.str("latest").ifBlank { "—" }}"
        root.arr("items")?.decodeObjectList().orEmpty().map {
            // Only non-blank parts are joined: device "X", version "2.1" and an empty platform
            // give "X · 2.1".
            val sub = listOf(it.str("device"), it.str("appVersion"), it.str("platform")).filter { s -> s.isNotBlank() }
            ModDetailUser(it.longNum("userId"), it.str("displayName"), sub.joinToString(" · "))
        }
    }
}

private fun openDetail(
    scope: CoroutineScope,
    detailEmpty: MutableState<String>,
    detailLoading: MutableState<Boolean>,
    detailUsers: MutableState<List<ModDetailUser>>,
    toast: (String) -> Unit,
    load: suspend () -> List<ModDetailUser>,
) {
    // Clearing the rows and text before the launch keeps the previous detail from showing under
    // the new title.
    detailUsers.value = emptyList()
    detailEmpty.value = ""
    detailLoading.value = true
    scope.launch {
        // Any exception from load, including a JSON parse error, becomes a toast and leaves the
        // list empty.
        runCatching { load() }
            .onSuccess { detailUsers.value = it }
            .onFailure { toast(ApiErrors.message(it, "Ошибка")) }
        // This line sits outside runCatching, so loading is turned off after both success and
        // failure.
        detailLoading.value = false
    }
}
