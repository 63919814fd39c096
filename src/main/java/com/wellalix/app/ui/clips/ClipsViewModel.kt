/*
 * Drives the clips and entertainment screen. It keeps one ClipsUiState in a StateFlow, and every
 * public action rewrites that state through update, while coroutines in viewModelScope fetch from
 * the api and write results back. An invite gate runs first: the invite status decides whether
 * entertainment is unlocked, and while it is locked a poll rechecks every 8 seconds until an
 * unlock loads the catalog. The catalog load picks a rubric and TV country and then calls
 * loadFeed, which hands YouTube sections to loadYoutubeHub and serves TV and other services
 * itself, with TV data mirrored into a JSON cache in SharedPreferences. Feed loads share feedJob
 * and the feedSeq counter, so a newer load cancels the older one and a late result carrying an old
 * number is dropped. A separate path prepares a preview of one clip, then publishes it to a status
 * while a progress ticker runs.
 */
package com.wellalix.app.ui.clips

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.R
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.ClipToStatusRequest
import com.wellalix.app.data.model.TvCatalogResponse
import com.wellalix.app.data.model.TvChannelsResponse
import com.wellalix.app.data.model.TvGroupInfo
import com.wellalix.app.data.model.VideoEditRecipeDto
import com.wellalix.app.data.model.YtPageResponse
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.entertainment.EntertainmentUnlockBus
import com.wellalix.app.entertainment.InviteStatusCache
import com.wellalix.app.entertainment.YoutubeLocalStore
import com.wellalix.app.notify.NotificationHelper
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Hilt injects the api, preferences, token storage and the application context. Caches,
 * preferences, notifications, the media service and the preview download all use that application
 * context, never an activity, because the ViewModel can outlive any one screen.
 */
@HiltViewModel
class ClipsViewModel @Inject constructor(
    private val api: QchatApi,
    private val prefs: AppPreferences,
    private val tokenStorage: TokenStorage,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * One private preferences file holds three kinds of entry: the TV catalog JSON, one JSON entry
     * per country and group channel list, and a single save timestamp that both kinds of save
     * share.
     */
    private val tvCachePrefs = appContext.getSharedPreferences("qchat_tv_cache_v2", Context.MODE_PRIVATE)
    /**
     * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Only the channel path in loadFeed
     * checks this age; a cached catalog is shown whatever its age.
     */
    private val tvCacheTtlMs = 24L * 60L * 60L * 1000L
    /**
     * Decoder for the cache entries. Unknown keys are skipped, and coerced input turns nulls or
     * unknown enum values in fields that have defaults into those defaults, so fewer stored
     * entries fail to decode.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /**
     * The single source of UI state. Region and category start from the values YoutubeLocalStore
     * returns, read once at construction. Internal visibility lets code elsewhere in the module
     * update it too.
     */
    internal val _state = MutableStateFlow(
        ClipsUiState(
            ytRegion = YoutubeLocalStore.getRegion(appContext),
            ytCategoryId = YoutubeLocalStore.getCategoryId(appContext),
        )
    )
    val state: StateFlow<ClipsUiState> = _state.asStateFlow()
    /**
     * 0 means no signed-in user; the collector in init maps a null id to 0.
     */
    private val _currentUserId = MutableStateFlow(0L)
    val currentUserId: StateFlow<Long> = _currentUserId

    /**
     * Shared eagerly, so clipQuality.value is current for minimizeYtToMini even before any UI
     * collects it. It reads AUTO until the preference flow first emits.
     */
    val clipQuality: StateFlow<ClipQuality> = prefs.clipQuality.stateIn(
        viewModelScope, SharingStarted.Eagerly, ClipQuality.AUTO,
    )

    /**
     * Every new feed load raises this counter and captures the result. Before writing, a load
     * compares its captured number with the current value to learn whether a newer load has
     * started since.
     */
    private var feedSeq = 0
    /**
     * The one in-flight feed or hub load. A newer load or a section switch cancels it.
     */
    private var feedJob: Job? = null
    /**
     * Preparation of the to-status preview. Each openToStatus replaces it, and dismissToStatus
     * cancels it.
     */
    private var prepareJob: Job? = null
    /**
     * Approximate-progress ticker of publishToStatus. It is launched at the top level of
     * viewModelScope, so only the explicit cancel calls and onCleared stop it.
     */
    private var progressJob: Job? = null
    /**
     * Invite poll loop. It is null or inactive whenever ensureInvitePolling may start a new one.
     */
    private var invitePollJob: Job? = null
    /**
     * Downloaded preview file held by this ViewModel. clearLocalPreviewFile deletes it before a
     * new preparation, on dismiss, and after a successful publish.
     */
    private var localPreviewFile: File? = null

    /**
     * Startup order: first the invite check, then a mirror of the signed-in user id, then a
     * listener for unlock events that lives as long as the ViewModel.
     */
    init {
        refreshInviteGate()
        viewModelScope.launch {
            tokenStorage.userId.collect { id -> _currentUserId.value = id ?: 0L }
        }
        viewModelScope.launch {
            // An unlock event refreshes the gate without the inviteLoading flag and loads the catalog
            // straight away.
            EntertainmentUnlockBus.events.collect {
                refreshInviteGate(silent = true)
                loadCatalog()
            }
        }
    }

    /**
     * Fetches the invite status and writes the same normalised numbers into InviteStatusCache and
     * into the state. While entertainment stays locked it keeps the poll running; once unlocked it
     * stops the poll and loads the catalog if none is held. A non-silent call clears inviteLoading
     * on success and on failure.
     */
    fun refreshInviteGate(silent: Boolean = false) {
        viewModelScope.launch {
            runCatching { api.getInviteStatus() }
                .onSuccess { dto ->
                    val wasLocked = !_state.value.entertainmentUnlocked
                    val unlocked = dto.entertainmentUnlocked
                    // At least 1, so the shown progress never has a zero target.
                    val required = dto.requiredInvites.coerceAtLeast(1)
                    val invited = dto.invitedCount.coerceAtLeast(0)
                    // Once unlocked, the shown count is raised to at least the target. Example:
                    // required 2, invited 0, unlocked → shows 2 of 2. While locked the raw count
                    // is shown, e.g. 1 of 3.
                    val displayInvited = if (unlocked) invited.coerceAtLeast(required) else invited
                    // A blank invite link is replaced by one built from the invite code, in the
                    // cache and in the state alike.
                    InviteStatusCache.update(
                        unlocked = unlocked,
                        invitedCount = displayInvited,
                        requiredInvites = required,
                        inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                    )
                    // Three outcomes: just unlocked, already unlocked, or still locked with a
                    // progress text built from displayInvited and required.
                    val unlockMsg = when {
                        wasLocked && unlocked -> "Развлечения открыты — друг зарегистрировался!"
                        unlocked -> "Развлечения открыты!"
                        else -> "Пока $displayInvited из $required. Когда друг зарегистрируется — откроется само."
                    }
                    _state.update {
                        // Silent refreshes from polling or the unlock bus leave the inviteLoading flag
                        // as it was.
                        it.copy(
                            inviteLoading = if (silent) it.inviteLoading else false,
                            error = null,
                            unlockMessage = unlockMsg,
                            entertainmentUnlocked = unlocked,
                            inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                            inviteCode = dto.inviteCode,
                            invitedCount = displayInvited,
                            requiredInvites = required,
                        )
                    }
                    // Unlocked: polling stops, and the catalog loads only if no clips catalog has
                    // been stored yet. Locked: a poll starts unless one is already active.
                    if (unlocked) {
                        invitePollJob?.cancel()
                        invitePollJob = null
                        if (_state.value.catalog == null) loadCatalog()
                    } else {
                        ensureInvitePolling()
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            inviteLoading = if (silent) it.inviteLoading else false,
                            error = e.message ?: "Не удалось проверить приглашения",
                        )
                    }
                }
        }
    }

    /**
     * Same as refreshInviteGate but never touches the inviteLoading flag, on success or failure.
     */
    fun refreshInviteGateManual() {
        // Success and failure handling match refreshInviteGate, so polling and catalog loading
        // follow from the result in the same way.
        viewModelScope.launch {
            runCatching { api.getInviteStatus() }
                .onSuccess { dto ->
                    val wasLocked = !_state.value.entertainmentUnlocked
                    val unlocked = dto.entertainmentUnlocked
                    val required = dto.requiredInvites.coerceAtLeast(1)
                    val invited = dto.invitedCount.coerceAtLeast(0)
                    val displayInvited = if (unlocked) invited.coerceAtLeast(required) else invited
                    InviteStatusCache.update(
                        unlocked = unlocked,
                        invitedCount = displayInvited,
                        requiredInvites = required,
                        inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                    )
                    val unlockMsg = when {
                        wasLocked && unlocked -> "Развлечения открыты — друг зарегистрировался!"
                        unlocked -> "Развлечения открыты!"
                        else -> "Пока $displayInvited из $required. Когда друг зарегистрируется — откроется само."
                    }
                    _state.update {
                        it.copy(
                            unlockMessage = unlockMsg,
                            entertainmentUnlocked = unlocked,
                            inviteLink = dto.inviteLink.ifBlank { "https://invite.example/i/${dto.inviteCode}" },
                            inviteCode = dto.inviteCode,
                            invitedCount = displayInvited,
                            requiredInvites = required,
                            error = null,
                        )
                    }
                    if (unlocked) {
                        invitePollJob?.cancel()
                        invitePollJob = null
                        if (_state.value.catalog == null) loadCatalog()
                    } else {
                        ensureInvitePolling()
                    }
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(error = e.message ?: "Не удалось проверить приглашения")
                    }
                }
        }
    }

    private fun ensureInvitePolling() {
        // Returns when a poll is already active. Otherwise the silent refreshes this loop issues
        // would each call back here and stack extra loops.
        if (invitePollJob?.isActive == true) return
        // Пока развлечения закрыты, каждые 8 с тихо перепроверяем статус приглашений.
        invitePollJob = viewModelScope.launch {
            // The loop ends once a refresh marks entertainment unlocked. On that outcome
            // refreshInviteGate also cancels this job directly.
            while (isActive && !_state.value.entertainmentUnlocked) {
                delay(8_000)
                // Checked again after the wait, because an unlock event or a manual refresh may
                // have opened entertainment during the delay.
                if (_state.value.entertainmentUnlocked) break
                // The refresh launches its own coroutine, so a slow request does not hold back the
                // next tick, and each tick starts one more request.
                refreshInviteGate(silent = true)
            }
        }
    }

    /**
     * Builds the cache key for one country and group slice. Example: country " RU " and a blank
     * group give tv_channels_ru_all.
     */
    private fun tvChannelsKey(country: String, group: String): String {
        val countryCode = country.trim().lowercase(Locale.ROOT).ifBlank { "ru" }
        val groupId = group.trim().lowercase(Locale.ROOT).ifBlank { "all" }
        return "tv_channels_${countryCode}_$groupId"
    }

    /**
     * All jobs run in viewModelScope, which is cancelled when the ViewModel is cleared; the invite
     * poll is also cancelled here explicitly.
     */
    override fun onCleared() {
        invitePollJob?.cancel()
        super.onCleared()
    }

    /** Persistent cache so the last catalog + channels open instantly next time. */


    private fun readCachedTvCatalog(): TvCatalogResponse? = runCatching {
        // Any read or decode failure yields null, so a corrupt entry behaves the same as no cache.
        tvCachePrefs.getString("tv_catalog_json", null)
            ?.let { json.decodeFromString(TvCatalogResponse.serializer(), it) }
    }.getOrNull()

    private fun saveCachedTvCatalog(catalog: TvCatalogResponse) {
        runCatching {
            // apply writes in the background. Saving the catalog also rewrites tv_saved_at, the
            // one timestamp loadFeed reads to judge the age of every cached channel slice.
            tvCachePrefs.edit()
                .putString("tv_catalog_json", json.encodeToString(TvCatalogResponse.serializer(), catalog))
                .putLong("tv_saved_at", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * A decode failure gives null, the same as a missing key; loadFeed then waits for the network.
     */
    private fun readCachedTvChannels(country: String, group: String): TvChannelsResponse? = runCatching {
        tvCachePrefs.getString(tvChannelsKey(country, group), null)
            ?.let { json.decodeFromString(TvChannelsResponse.serializer(), it) }
    }.getOrNull()

    /**
     * Saves the channel list under the slice key and rewrites the shared timestamp; encode errors
     * are swallowed.
     */
    private fun saveCachedTvChannels(country: String, group: String, response: TvChannelsResponse) {
        runCatching {
            tvCachePrefs.edit()
                .putString(tvChannelsKey(country, group), json.encodeToString(TvChannelsResponse.serializer(), response))
                .putLong("tv_saved_at", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Deletion errors are ignored. The reference is cleared either way, so a later call never
     * tries the same file again.
     */
    private fun clearLocalPreviewFile() {
        localPreviewFile?.let { file ->
            runCatching { if (file.exists()) file.delete() }
        }
        localPreviewFile = null
    }

    /**
     * Marks a clip as the player's active item after checking that it matches the mode. Example:
     * in TV mode a YouTube clip returns with no state change, and in YouTube mode a TV clip does
     * the same.
     */
    fun openClip(clip: ClipItemDto) {
        // In TV mode only TV clips open; elsewhere TV clips are ignored.
        val currentService = _state.value.service
        if (currentService == "tv") {
            if (!clip.service.equals("tv", ignoreCase = true)) return
        } else {
            if (clip.service.equals("tv", ignoreCase = true)) return
        }
        // Resume from the background position when the background plays this video, else from the
        // saved history progress.
        val yt = _state.value.section == "youtube" && clip.service.equals("youtube", ignoreCase = true)
        // Stays 0 for every clip that is not treated as YouTube, and ytResumeSeekSec is then set
        // to 0.
        var resumeSec = 0
        if (yt) {
            val nowPos = runCatching {
                // The background position is used only when the player's current media id equals
                // this clip's videoId. A missing player or a thrown error becomes 0.
                if (EntertainmentMediaService.exoPlayerOrNull()?.currentMediaItem?.mediaId == clip.videoId) EntertainmentMediaService.nowPositionSec() else 0
            }.getOrDefault(0).coerceAtLeast(0)
            // Live background position wins only at 1 s or more; 0, including another video in the
            // background or a failed lookup coerced to 0, falls back to the saved history progress.
            resumeSec = if (nowPos >= 1) nowPos else YoutubeLocalStore.historyProgress(appContext, clip.videoId)
            // Stop background playback; one player at a time.
            runCatching { EntertainmentMediaService.stop(appContext) }
            // Record in Watch history with the resume position.
            YoutubeLocalStore.recordHistory(appContext, clip, resumeSec)
        }
        // Videos longer than a minute are regular (non-Shorts) YouTube videos.
        val durationSec = clip.durationSec
        // Example: 61 s counts as a long video; 60 s or an unknown duration does not.
        val ytLongVideo = yt && durationSec != null && durationSec > 60
        // YouTube clips force sound on; other clips keep the current mute setting.
        _state.update {
            it.copy(
                muted = if (yt) false else it.muted,
                playerOpen = true,
                activeClipId = clip.id,
                ytLongVideo = ytLongVideo,
                ytResumeSeekSec = if (yt) resumeSec else 0,
            )
        }
    }

    /** Opens a YouTube video by id, building a minimal clip for it. */
    fun openYoutubeById(videoId: String) {
        // Ids shorter than 6 characters after trimming are ignored, with no state change.
        val id = videoId.trim()
        if (id.length < 6) return
        // The thumbnail and embed are relative server paths set here directly; this clip does not
        // pass through normalizeYtClip.
        val minimal = ClipItemDto(
            id = "yt_$id",
            service = "youtube",
            videoId = id,
            title = "YouTube",
            thumbUrl = "/api/clips/yt/thumb/$id",
            embedUrl = "/api/clips/yt/player/$id",
        )
        // Put the clip first in the feed, dropping other entries of the same video.
        _state.update {
            it.copy(
                service = "youtube",
                section = "youtube",
                items = listOf(minimal) + it.items.filter { c -> c.videoId != id },
                muted = false,
                playerOpen = true,
                activeClipId = minimal.id,
                ytLongVideo = false,
            )
        }
        // Background playback stops, and history records the video at position 0 with no resume
        // lookup.
        runCatching { EntertainmentMediaService.stop(appContext) }
        YoutubeLocalStore.recordHistory(appContext, minimal, 0)
    }

    /**
     * Items, section, mute and resume seek stay as they are, so the feed does not change when the
     * player closes.
     */
    fun closePlayer() {
        _state.update {
            it.copy(
                playerOpen = false,
                activeClipId = null,
                ytLongVideo = false,
            )
        }
    }

    fun setYtPlaybackRate(rate: Float) {
        // Snaps any requested rate to the nearest entry of YtPlaybackRates, the first entry
        // winning a tie; 1.0 is used only if that list is empty.
        val r = YtPlaybackRates.minByOrNull { abs(it - rate) } ?: 1.0f
        // Only the snapped value is stored, so the state never holds a rate outside
        // YtPlaybackRates unless that list is empty.
        _state.update { it.copy(ytPlaybackRate = r) }
    }

    /**
     * Asks nextYtPlaybackRate for the step from the stored rate, then snaps the result through
     * setYtPlaybackRate.
     */
    fun cycleYtPlaybackRate() = setYtPlaybackRate(nextYtPlaybackRate(_state.value.ytPlaybackRate))

    // Hand the clip to the background media notification and close the in-app player.
    fun minimizeYtToMini(clip: ClipItemDto) {
        // Non-YouTube clips only close the player; no background playback starts.
        if (!clip.service.equals("youtube", ignoreCase = true)) { closePlayer(); return }
        // The background stream follows the current quality preference.
        val streamUrl = buildClipStreamUrl(clip, clipQuality.value)
        EntertainmentMediaService.play(
            context = appContext,
            url = streamUrl,
            title = clip.title.ifBlank { "YouTube" },
            artist = clip.channelTitle,
            service = "youtube",
            live = false,
            mediaId = clip.videoId,
            liked = YoutubeLocalStore.isLiked(appContext, clip.videoId),
            thumbUrl = absYtThumb(clip).ifBlank { null },
        )
        // Closed after play is requested, so the background service takes over and the in-app
        // player is dismissed.
        closePlayer()
    }

    /**
     * Appends videos related to the given clip and reports the id of the first added one, or null.
     * When a related load is already running it returns without calling onAppended at all.
     */
    fun appendRelatedFrom(clip: ClipItemDto, onAppended: (String?) -> Unit) {
        if (_state.value.ytRelatedLoading) return
        // A non-YouTube clip or one without a videoId gets null at once, with no request.
        if (!clip.service.equals("youtube", true) || clip.videoId.isNullOrBlank()) {
            onAppended(null)
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(ytRelatedLoading = true) }
            val origin = clip
            // Asks for 12 related videos. A failure becomes null, which leads to the search
            // fallback.
            val related = runCatching { api.ytRelated(origin.videoId, 12) }.getOrNull()
            // The toast reports the error of the last response that was used
            var response: YtPageResponse? = related
            // The source video and entries without a videoId are dropped.
            var fromRec = related?.items.orEmpty().map { normalizeYtClip(it) }
                .filter { !it.videoId.isNullOrBlank() && it.videoId != origin.videoId }
            // Fallback query example: title "#music @band live" becomes "music  band live" after #
            // and @ turn into spaces and the ends are trimmed, then it is cut to 48 characters. If
            // title and channel are both blank, the query is "shorts".
            if (fromRec.isEmpty()) {
                // Fall back to a search by the first usable title / channel name
                val q = listOf(origin.title, origin.channelTitle)
                    .map { it.orEmpty().replace(Regex("[#@]"), " ").trim() }
                    .firstOrNull { it.isNotBlank() }
                    ?.take(48) ?: "shorts"
                // The shorts search comes first. The all-mode search runs only if that call threw;
                // an empty but successful shorts result does not trigger it.
                var res2 = runCatching {
                    api.ytSearch(q, regionCode = _state.value.ytRegion, mode = "short", order = "relevance", limit = 16)
                }.getOrNull()
                if (res2 == null) {
                    res2 = runCatching {
                        api.ytSearch(q, regionCode = _state.value.ytRegion, mode = "all", order = "relevance", limit = 16)
                    }.getOrNull()
                }
                response = res2
                fromRec = res2?.items.orEmpty().map { normalizeYtClip(it) }
                    .filter { !it.videoId.isNullOrBlank() && it.videoId != origin.videoId }
            }
            // Checked against the whole current feed by videoId, so related videos already present
            // are not added again.
            val existing = _state.value.items.map { it.videoId }.toHashSet()
            val add = fromRec.filter { it.videoId !in existing }
            // Clears the loadingFeed flag in the same update that adds the items.
            _state.update { s ->
                s.copy(
                    ytRelatedLoading = false,
                    items = if (add.isEmpty()) s.items else s.items + add,
                )
            }
            // Runs after the state update, so the reported id is already in items; the callback
            // gets null when nothing was added.
            onAppended(add.firstOrNull()?.id)
            if (add.isEmpty()) {
                // The toast shows the error field of the last response used, or a generic
                // not-found text.
                showToast(response?.error ?: "Похожих не найдено")
            }
        }
    }

    fun setLandscapeFullscreen(on: Boolean) {
        _state.update { it.copy(landscapeFullscreen = on) }
    }

    /**
     * Shows any cached TV catalog at once, then fetches the clips and TV catalogs one after the
     * other. It keeps the current rubric and country where the new catalogs still list them, and
     * finally starts the feed.
     */
    fun loadCatalog() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loadingCatalog = true,
                    error = null,
                )
            }
            // Мгновенно показать кэш каталога ТВ, пока идёт загрузка.
            val cachedTv = readCachedTvCatalog()
            if (cachedTv != null) {
                // Keeps the user's country if the cached catalog lists it. Otherwise it uses the
                // cached default, or "ru" when that default is blank.
                val cachedDefaultCountry = cachedTv.defaultCountry.ifBlank { "ru" }
                _state.update { current ->
                    val safeCachedCountry =
                        if (cachedTv.countries.any { it.id == current.tvCountry }) current.tvCountry else cachedDefaultCountry
                    current.copy(
                        tvCatalog = cachedTv,
                        tvCountry = safeCachedCountry,
                        tvCatalogFromCache = true,
                    )
                }
            }
            // Each call's failure is caught on its own, so one catalog can succeed while the other
            // fails.
            val clipsResult = runCatching { api.clipsCatalog() }
            val tvResult = runCatching { api.tvCatalog() }

            // The error path runs only when both calls fail. If either succeeds, the method goes
            // on and loads the feed.
            if (clipsResult.isFailure && tvResult.isFailure) {
                _state.update {
                    it.copy(
                        loadingCatalog = false,
                        error = clipsResult.exceptionOrNull()?.message ?: "Не удалось загрузить каталог",
                    )
                }
                // Leaves without loadingFeed the feed. Any cached TV catalog stays on screen with
                // tvCatalogFromCache still set.
                return@launch
            }

            val clips = clipsResult.getOrNull()
            val tv = tvResult.getOrNull()
            if (tv != null) {
                // Only a fresh TV catalog is saved; a failed fetch leaves the cache untouched.
                saveCachedTvCatalog(tv)
            }

            // "misc" when the clips catalog failed or lists no rubrics.
            val firstRubric = clips?.rubrics?.firstOrNull()?.id ?: "misc"
            val defaultCountry = tv?.defaultCountry?.takeIf { it.isNotBlank() } ?: "ru"

            // Example: current rubric "news" stays only if the new catalog lists it, else the
            // first rubric is chosen; tvCountry works the same way against the TV countries. A
            // failed fetch keeps the previously held catalog object.
            _state.update { current ->
                current.copy(
                    catalog = clips ?: current.catalog,
                    tvCatalog = tv ?: current.tvCatalog,
                    rubric = if (clips == null) firstRubric else if (clips.rubrics.any { it.id == current.rubric }) current.rubric else firstRubric,
                    tvCountry = if (tv == null) defaultCountry else if (tv.countries.any { it.id == current.tvCountry }) current.tvCountry else defaultCountry,
                    loadingCatalog = false,
                )
            }
            // Runs after the update, so loadFeed reads the chosen rubric and country.
            loadFeed()
        }
    }

    /**
     * "shorts" is folded into "youtube", and choosing the section already shown does nothing.
     * Cancelling feedJob and raising feedSeq makes any in-flight result for the old section fail
     * its check and be dropped.
     */
    fun setSection(section: String) {
        val mapped = if (section == "shorts") "youtube" else section
        if (_state.value.section == mapped) return
        feedJob?.cancel()
        feedSeq++
        when (mapped) {
            "films", "music", "radio" -> _state.update {
                it.copy(
                    section = mapped,
                    service = mapped,
                    tvChannels = emptyList(),
                    items = emptyList(),
                    loadingCatalog = false,
                    loadingFeed = false,
                    error = null,
                    ytLoadingMore = false,
                    nextCursor = null,
                    endReached = false,
                )
            }
            "tv" -> {
                // Unlike the other branches, TV keeps tvChannels, and loadingFeed is set before
                // loadFeed runs.
                _state.update {
                    it.copy(
                        section = "tv",
                        service = "tv",
                        items = emptyList(),
                        loadingCatalog = false,
                        loadingFeed = true,
                        error = null,
                        ytLoadingMore = false,
                        nextCursor = null,
                        endReached = false,
                    )
                }
                loadFeed()
            }
            else -> {
                // Any other name lands in the YouTube hub with both dropdowns closed.
                _state.update {
                    it.copy(
                        section = "youtube",
                        service = "youtube",
                        tvChannels = emptyList(),
                        items = emptyList(),
                        loadingFeed = true,
                        error = null,
                        ytLoadingMore = false,
                        nextCursor = null,
                        endReached = false,
                        ytRegionOpen = false,
                        ytCatsOpen = false,
                    )
                }
                loadYoutubeHub()
            }
        }
    }

    /**
     * "rutube" and "tiktok" map to the YouTube section as well; any other name goes through as a
     * section.
     */
    fun setService(service: String) {
        when (service) {
            "youtube", "rutube", "tiktok" -> setSection("youtube")
            "tv" -> setSection("tv")
            else -> setSection(service)
        }
    }

    /**
     * Choosing the same mode returns early, except "search", which always reloads so a repeated
     * submit runs the query again.
     */
    fun setYtMode(mode: String) {
        if (_state.value.ytMode == mode && mode != "search") return
        _state.update {
            it.copy(
                items = emptyList(),
                loadingFeed = true,
                error = null,
                ytLoadingMore = false,
                nextCursor = null,
                ytMode = mode,
                ytQueryDebounced = "",
                ytRegionOpen = false,
                ytCatsOpen = false,
            )
        }
        loadYoutubeHub()
    }

    fun setYtQuery(q: String) {
        // Stores the text only; no load starts until runYtSearch.
        _state.update { it.copy(ytQuery = q) }
    }

    fun runYtSearch() {
        // A query that YoutubeLocalStore parses as a playlist switches to playlist mode with that
        // id. Any other query uses search mode with the playlist id cleared.
        val query = _state.value.ytQuery.trim()
        val playlistId = YoutubeLocalStore.parsePlaylistId(query)
        _state.update {
            if (playlistId.isNotBlank()) {
                it.copy(
                    items = emptyList(),
                    loadingFeed = true,
                    error = null,
                    ytMode = "playlist",
                    ytQueryDebounced = "",
                    ytPlaylistId = playlistId,
                )
            } else {
                it.copy(
                    items = emptyList(),
                    loadingFeed = true,
                    error = null,
                    ytMode = "search",
                    ytQueryDebounced = "",
                    ytPlaylistId = "",
                )
            }
        }
        loadYoutubeHub()
    }

    fun setYtRegion(id: String) {
        // Stores the region and keeps the value YoutubeLocalStore returns, so the state matches
        // what was saved.
        val normalized = YoutubeLocalStore.setRegion(appContext, id)
        _state.update {
            it.copy(
                items = emptyList(),
                loadingFeed = true,
                error = null,
                ytQueryDebounced = "",
                ytRegion = normalized,
                ytRegionOpen = false,
            )
        }
        loadYoutubeHub()
    }

    fun setYtCategory(id: String) {
        // Choosing a category always switches to popular mode and closes the category list.
        val normalized = YoutubeLocalStore.setCategoryId(appContext, id)
        _state.update {
            it.copy(
                items = emptyList(),
                loadingFeed = true,
                error = null,
                ytMode = "popular",
                ytQueryDebounced = "",
                ytCategoryId = normalized,
                ytCatsOpen = false,
            )
        }
        loadYoutubeHub()
    }

    /** Порядок выдачи результатов поиска. */
    fun setYtSearchOrder(order: String) {
        if (_state.value.ytSearchOrder == order) return
        _state.update { it.copy(ytSearchOrder = order) }
        // Перезапрашиваем выдачу с новым порядком только если мы сейчас
        // в поиске.
        if (_state.value.ytMode == "search") {
            // ytNextPageToken is emptied, so loadMoreYoutube cannot page with a token from the old
            // ordering before the new first page arrives.
            _state.update { it.copy(items = emptyList(), loadingFeed = true, ytNextPageToken = "") }
            loadYoutubeHub()
        }
    }

    /** Фильтр длительности для поиска. */
    fun setYtSearchDuration(dur: String) {
        if (_state.value.ytSearchDuration == dur) return
        _state.update { it.copy(ytSearchDuration = dur) }
        if (_state.value.ytMode == "search") {
            // Same reset as for order: the page token is cleared and the search reloads with the
            // new duration filter.
            _state.update { it.copy(items = emptyList(), loadingFeed = true, ytNextPageToken = "") }
            loadYoutubeHub()
        }
    }

    /** Открывает/закрывает выбор региона; при открытии закрывает категории. */
    fun toggleYtRegionOpen() {
        // Example: regions closed and categories open → regions open and categories closed.
        // Closing regions leaves categories unchanged.
        _state.update {
            it.copy(
                ytRegionOpen = !it.ytRegionOpen,
                ytCatsOpen = if (!it.ytRegionOpen) false else it.ytCatsOpen,
            )
        }
    }

    /** Открывает/закрывает список категорий; при открытии закрывает выбор региона. */
    fun toggleYtCatsOpen() {
        // Mirror of toggleYtRegionOpen: opening categories closes regions, and closing categories
        // leaves regions unchanged.
        _state.update {
            it.copy(
                ytRegionOpen = if (!it.ytCatsOpen) false else it.ytRegionOpen,
                ytCatsOpen = !it.ytCatsOpen,
            )
        }
    }

    /**
     * Очищает историю; если открыт режим history, перезагружаем его,
     * чтобы пустой список отобразился сразу.
     */
    fun clearYtHistory() {
        YoutubeLocalStore.clearHistory(appContext)
        // Other modes are not reloaded; they keep showing their current list.
        if (_state.value.ytMode == "history") loadYoutubeHub()
    }

    /**
     * Подгружает следующую страницу ленты/поиска/подборки.
     * No-op, если секция не youtube, страница уже в полёте или
     * токена следующей страницы нет.
     */
    fun loadMoreYoutube() {
        val prev = _state.value
        if (prev.section != "youtube") return
        if (prev.ytLoadingMore || prev.ytNextPageToken.isBlank()) return
        // history/likes/following не подгружаются постранично.
        if (prev.ytMode in setOf("history", "likes", "following")) return
        // append=true reuses ytNextPageToken and merges the new page behind the current items.
        loadYoutubeHub(true)
    }

    fun setRubric(rubric: String) {
        if (_state.value.rubric == rubric) return
        // The paging fields are reset before loadFeed, so no cursor from the old rubric survives.
        _state.update { it.copy(rubric = rubric, hasMore = false, nextCursor = null) }
        loadFeed()
    }

    fun setTvCountry(country: String) {
        if (_state.value.tvCountry == country) return
        // Changing country resets the group to "all", so the new country's feed starts unfiltered.
        _state.update { it.copy(tvCountry = country, tvGroup = "all", hasMore = false, nextCursor = null) }
        loadFeed()
    }
    fun setTvGroup(group: String) {
        if (_state.value.tvGroup == group) return
        // Only the group changes; the country and its cached slice key follow from the current
        // state.
        _state.update { it.copy(tvGroup = group, hasMore = false, nextCursor = null) }
        loadFeed()
    }
    fun toggleMute() = _state.update { it.copy(muted = !it.muted) }

    /**
     * Only shows or hides the sheet; the choice itself is stored by setQuality.
     */
    fun setShowQuality(show: Boolean) = _state.update { it.copy(showQualitySheet = show) }

    fun setQuality(q: ClipQuality) {
        viewModelScope.launch {
            // The sheet closes only after the preference write returns.
            prefs.setClipQuality(q)
            _state.update { it.copy(showQualitySheet = false) }
        }
    }

    // Подготовка клипа для статуса: скачиваем его локально для редактора.
    fun openToStatus(clip: ClipItemDto) {
        // Live TV cannot become a status; only a toast is shown and nothing is prepared.
        if (clip.service.equals("tv", true)) {
            _state.update { it.copy(toast = "Прямой эфир нельзя сохранить в статус") }
            return
        }
        // Any earlier preparation is cancelled and its file deleted before the new one starts.
        prepareJob?.cancel()
        clearLocalPreviewFile()
        _state.update {
            it.copy(
                toStatusClip = clip,
                toStatusPreparing = true,
                toStatusPreparePct = 0,
                toStatusPrepareLabel = "Подготавливаем клип на сервере…",
                toStatusPrepareError = null,
                toStatusLocalPreviewUri = null,
                toast = null,
            )
        }
        prepareJob = viewModelScope.launch {
            // The ticker runs as a child of prepareJob, so cancelling prepareJob stops it too.
            val ticker = launch { openToStatusTicker(this@ClipsViewModel) }
            try {
                // File work runs on the IO dispatcher; the returned file becomes localPreviewFile,
                // so later clears delete it.
                val localFile = withContext(Dispatchers.IO) { openToStatusFile(this@ClipsViewModel, clip) }
                localPreviewFile = localFile
                _state.update {
                    it.copy(
                        toStatusPreparing = false,
                        toStatusPreparePct = 100,
                        toStatusPrepareLabel = "",
                        toStatusPrepareError = null,
                        toStatusLocalPreviewUri = Uri.fromFile(localFile).toString(),
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown, so a cancelled preparation does not overwrite the state that the newer
                // call or dismiss has already set.
                throw e
            } catch (e: Exception) {
                // A blank exception message counts as none and gets the generic text.
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать клип для редактора"
                // toStatusPreparePct -1 marks failure, apart from the 0..100 progress range.
                _state.update {
                    it.copy(
                        toStatusPreparing = false,
                        toStatusPreparePct = -1,
                        toStatusPrepareLabel = "",
                        toStatusPrepareError = msg,
                    )
                }
            } finally {
                // Тикер статуса нужен только пока идёт подготовка.
                ticker.cancel()
            }
        }
    }

    fun retryPrepareToStatus() {
        // Reuses the clip kept in state; does nothing once the sheet has been dismissed.
        val clip = _state.value.toStatusClip ?: return
        openToStatus(clip)
    }

    /**
     * Превью по потоковой ссылке (без скачивания mp4); для не-YouTube клипов — миниатюра.
     */
    fun openToStatusWithStreamPreview() {
        val clip = _state.value.toStatusClip ?: return
        // A YouTube clip with an id gets a 360p stream URL. Other clips use the thumbnail, or null
        // when it is blank.
        val streamUrl = if (clip.service.equals("youtube", ignoreCase = true) && clip.videoId.isNotBlank()) {
            buildClipStreamUrl(clip, ClipQuality.P360)
        } else {
            clip.thumbUrl.takeIf { it.isNotBlank() }
        }
        _state.update {
            it.copy(
                toStatusPublishing = false,
                toStatusProgressPct = -1,
                toStatusPrepareError = null,
                toStatusLocalPreviewUri = streamUrl
            )
        }
    }

    fun dismissToStatus() {
        // Ignored while publishing, so the sheet stays open until the upload finishes.
        if (_state.value.toStatusPublishing) return
        prepareJob?.cancel()
        clearLocalPreviewFile()
        _state.update {
            it.copy(
                toStatusClip = null,
                toStatusPublishing = false,
                toStatusProgressPct = -1,
                toStatusProgressLabel = "",
                toStatusPrepareError = null,
                toStatusLocalPreviewUri = null
            )
        }
    }

    /** Скачивает клип в кеш приложения для превью в редакторе статуса. */
    internal fun downloadClipPreviewForEditor(clip: ClipItemDto, onProgress: (Int) -> Unit = {}): File {
        // Runs a blocking OkHttp execute on the caller's thread and returns the finished file. A
        // blank videoId fails this require with IllegalArgumentException.
        require(clip.videoId.isNotBlank()) { "Этот клип нельзя выложить в статус" }
        // A blank service counts as youtube. Example: " RuTube " becomes "rutube" and is accepted;
        // "vk" fails the require.
        val service = clip.service.ifBlank { "youtube" }.trim().lowercase()
        require(service in setOf("youtube", "rutube", "tiktok")) {
            "Поддерживаются YouTube и RuTube"
        }
        val url = buildClipFileUrl(clip)

        // The millisecond timestamp in the name keeps repeated downloads of the same video from
        // overwriting each other.
        val dir = File(appContext.cacheDir, "clip-status-preview").apply { mkdirs() }
        val out = File(dir, "clip_${service}_${clip.videoId}_${System.currentTimeMillis()}.mp4")

        // The read timeout allows up to 300 s between bytes from the server.
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The body of a failed response is read to find an error text to show.
                val err = response.body?.string().orEmpty()
                // Takes the value of an "error" string field with a regex. Example: a body with
                // "error":"not found" yields "not found"; otherwise a message is chosen by status
                // code.
                val apiMsg = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(err)?.groupValues?.getOrNull(1)
                    ?.replace("\\u0027", "'")
                    ?.takeIf { it.isNotBlank() }
                throw IllegalStateException(
                    apiMsg ?: when (response.code) {
                        504 -> "Скачивание заняло слишком много времени. Попробуйте другой клип."
                        408 -> "Скачивание заняло слишком много времени. Попробуйте другой клип."
                        422 -> "Этот клип нельзя выложить в статус (эфир или недоступен)"
                        400 -> "Некорректный клип или сервис"
                        else -> "Сервер не отдал клип (${response.code})"
                    }
                )
            }
            // A body is needed to stream the file; a missing one becomes the empty-response error.
            val body = response.body ?: throw IllegalStateException("Пустой ответ сервера")
            // contentLength is -1 when unknown, and 0 is treated as unknown too.
            val total = body.contentLength().takeIf { it > 0 } ?: -1L
            var lastPct = -1
            var downloaded = 0L

            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // 160 × 1024 × 1024 = 167,772,160 bytes. Going past it deletes the partial
                        // file and aborts.
                        val maxChunkBytes = 160 * 1024 * 1024L
                        if (downloaded > maxChunkBytes) {
                            out.delete()
                            throw IllegalStateException("Клип слишком большой для превью (макс. 160 МБ)")
                        }
                        // Without a known length, progress grows by 1% per 512 KB and stops at 90%
                        val pct =
                            if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 99)
                            else (downloaded / (512 * 1024)).toInt().coerceIn(0, 90)
                        // Example: with a known 10 MB length, 5 MB gives 50; with no length, 2 MB
                        // gives 4. Known-length progress stops at 99, so only the final call
                        // reports 100. Each value is reported once.
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }

            // A missing file or one under 8,000 bytes is deleted and rejected.
            if (!out.isFile || out.length() < 8_000L) {
                out.delete()
                throw IllegalStateException("Файл клипа повреждён или пуст")
            }
            onProgress(100)
            return out
        }
    }

    fun clearToast() {
        _state.update { it.copy(toast = null) }
    }

    fun showToast(message: String) {
        _state.update { it.copy(toast = message) }
    }

    fun clearPublishSuccess() {
        _state.update { it.copy(publishSuccessTitle = null) }
    }

    /**
     * Posts a silent, auto-cancelling notification that disappears after 6 s and reopens the main
     * activity; any exception is swallowed.
     */
    private fun notifyStatusPublished() {
        runCatching {
            NotificationHelper.ensureChannels(appContext)
            // runCatching is inline, so this return leaves notifyStatusPublished itself, and
            // nothing is posted when notifications are off.
            if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return
            val open = Intent().setClassName(appContext, "com.wellalix.app.MainActivity").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 9101 matches the notification id below. FLAG_UPDATE_CURRENT makes a
            // pending intent with the same code take this intent's extras.
            val pi = PendingIntent.getActivity(
                appContext,
                9101,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(appContext, "qchat_msg_off_v3")
                .setSmallIcon(R.drawable.ic_stat_qchat)
                .setContentTitle("Qchat")
                .setContentText("Опубликовано в статус")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(true)
                .setTimeoutAfter(6_000L)
                .build()
            NotificationManagerCompat.from(appContext).notify(9101, n)
        }
    }

    fun refreshFeed() {
        // YouTube reloads with force, which empties items first; other sections pass refresh=true
        // to the api.
        if (_state.value.section == "youtube") {
            loadYoutubeHub(append = false, force = true)
        } else {
            loadFeed(refresh = true)
        }
    }

    /**
     * Publishes the clip in toStatusClip through the api with the caption and optional edit
     * recipe. It returns early with no clip, during a publish already running, or, with an error,
     * for a blank video id.
     */
    fun publishToStatus(caption: String, edit: VideoEditRecipeDto?) {
        val clip = _state.value.toStatusClip ?: return
        if (_state.value.toStatusPublishing) return
        if (clip.videoId.isBlank()) {
            _state.update {
                it.copy(
                    error = "Этот клип нельзя выложить в статус",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    toStatusPublishing = true,
                    toStatusProgressPct = 0,
                    toStatusProgressLabel = "Скачиваем клип…",
                    error = null,
                )
            }
            // Stop any earlier ticker so only one loop raises toStatusProgressPct.
            progressJob?.cancel()
            // Progress example: starting at 0 it rises 3 every 800 ms, reaching 93 after 31 ticks
            // and 95 on tick 32, about 25.6 s, then the loop ends.
            progressJob = viewModelScope.launch {
                // Approximate progress while the server downloads and publishes the clip.
                while (isActive && _state.value.toStatusProgressPct < 95) {
                    delay(800L)
                    _state.update { it.copy(toStatusProgressPct = (it.toStatusProgressPct + 3).coerceAtMost(95)) }
                }
            }
            runCatching {
                // The caption is trimmed and cut to 500 characters and the title to 120; a blank
                // service is sent as youtube.
                api.clipToStatus(
                    ClipToStatusRequest(
                        videoId = clip.videoId,
                        service = clip.service.ifBlank { "youtube" },
                        caption = caption.trim().take(500),
                        title = clip.title.take(120),
                        edit = edit,
                    ),
                )
            }.onSuccess {
                progressJob?.cancel()
                // Success clears all to-status fields and deletes the preview file, then posts the
                // notification.
                clearLocalPreviewFile()
                _state.update {
                    it.copy(
                        toStatusClip = null,
                        toStatusPreparing = false,
                        toStatusPreparePct = -1,
                        toStatusEdit = null,
                        toStatusCaption = null,
                        toStatusPublishing = false,
                        toStatusProgressPct = -1,
                        toStatusProgressLabel = "",
                        error = null,
                        toast = "Видео опубликовано в статус",
                    )
                }
                notifyStatusPublished()
            }.onFailure { e ->
                progressJob?.cancel()
                // Server text is mapped to hints: mentions of "эфир" or "live" get the live-stream
                // hint, "время" or "timeout" get the retry hint, and anything else is cut to 200
                // characters.
                val raw = ApiErrors.message(e, "Не удалось опубликовать")
                val msg = when {
                    raw.contains("эфир", ignoreCase = true) ||
                        raw.contains("live", ignoreCase = true) ->
                        "Это прямой эфир — выберите обычный клип (не live)"
                    raw.contains("время", ignoreCase = true) ||
                        raw.contains("timeout", ignoreCase = true) ->
                        "Скачивание заняло слишком много времени. Нажмите ещё раз"
                    else -> raw.take(200)
                }
                _state.update {
                    it.copy(
                        toStatusPublishing = false,
                        toStatusProgressPct = -1,
                        toStatusProgressLabel = "",
                        error = msg,
                    )
                }
            }
        }
    }

    /**
     * Loads one page of the YouTube hub for the current ytMode. With append it fetches the page
     * behind ytNextPageToken and merges it; otherwise it replaces items, clearing them first when
     * force is set. Each call raises feedSeq and cancels the previous feedJob.
     */
    fun loadYoutubeHub(append: Boolean = false, force: Boolean = false) {
        val current = _state.value
        // Called from another section, it first switches the state to the YouTube section.
        if (current.section != "youtube" && current.section != "shorts") {
            _state.update { it.copy(section = "youtube", tab = "youtube") }
        }
        val seq = ++feedSeq
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            // The snapshot is taken inside the coroutine and fixes mode, query and region for this
            // whole load.
            val snap = _state.value
            // An empty stored token gives null, so an append request without a token fetches the
            // first page again.
            val pageToken = if (append) snap.ytNextPageToken.takeIf { it.isNotBlank() } else null
            // A fresh load keeps the current items unless it is forced to clear them
            when {
                !append -> {
                    _state.update {
                        it.copy(
                            section = "youtube",
                            tab = "youtube",
                            items = if (force) emptyList() else it.items,
                            loadingFeed = true,
                            error = null,
                        )
                    }
                }
                else -> {
                    _state.update {
                        it.copy(
                            ytLoadingMore = true,
                        )
                    }
                }
            }
            try {
                // Blank region means RU; the region also picks the default query text in live and
                // short modes.
                val region = snap.ytRegion.ifBlank { "RU" }
                var list: List<ClipItemDto> = emptyList()
                var nextToken: String = ""
                when (snap.ytMode) {
                    "history" -> {
                        // History and likes come from local storage with no request and no next
                        // page.
                        list = YoutubeLocalStore.listHistory(appContext)
                    }
                    "likes" -> {
                        list = YoutubeLocalStore.listLikes(appContext)
                    }
                    "channel" -> {
                        val cid = snap.ytChannelId
                        if (cid.isBlank()) {
                            _state.update {
                                it.copy(
                                    loadingFeed = false,
                                    ytLoadingMore = false,
                                    error = "Канал не выбран",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        // A failure here throws into the catch below. A non-blank channel title is
                        // written before the staleness check.
                        val res = api.ytChannel(cid, pageToken = pageToken)
                        if (!res.channelTitle.isNullOrBlank()) {
                            _state.update { it.copy(ytChannelTitle = res.channelTitle) }
                        }
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "following" -> {
                        // At most 8 followed channels with 6 videos each, so up to 48 before
                        // dedup. The first channel to list a video keeps it, and the order follows
                        // the follow list.
                        val follows = YoutubeLocalStore.listFollows(appContext).take(8)
                        val merged = LinkedHashMap<String, ClipItemDto>()
                        for (f in follows) {
                            // A failing channel is skipped, the rest still load
                            val res = runCatching { api.ytChannel(f.channelId, limit = 6) }.getOrNull()
                            for (item in res?.items.orEmpty()) {
                                merged.putIfAbsent(item.videoId, normalizeYtClip(item))
                            }
                        }
                        list = merged.values.toList()
                        nextToken = ""
                    }
                    "playlist" -> {
                        // The playlist id comes from state, else from parsing the query.
                        val plId = snap.ytPlaylistId.ifBlank { YoutubeLocalStore.parsePlaylistId(snap.ytQuery) }
                        if (plId.isBlank()) {
                            _state.update {
                                it.copy(
                                    loadingFeed = false,
                                    ytLoadingMore = false,
                                    error = "Плейлист не выбран",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        val res = api.ytPlaylist(plId, pageToken = pageToken)
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "live" -> {
                        // Example: region KZ with a blank query searches "тікелей эфир"; an
                        // unknown region falls back to the Russian text.
                        val q = snap.ytQuery.trim().ifBlank {
                            when (region) {
                                "RU" -> "прямой эфир"
                                "KZ" -> "тікелей эфир"
                                "US" -> "live"
                                "NL" -> "live nederland"
                                else -> "прямой эфир"
                            }
                        }
                        // Up to three tries, each made only when the previous one threw or came
                        // back empty: ytLive, a live-mode search, then a fixed "news live" search
                        // from the first page.
                        var res: YtPageResponse? = runCatching {
                            api.ytLive(region, q, pageToken = pageToken)
                        }.getOrNull()
                        // Fall back to a live search, then to generic news streams
                        if (res == null || res.items.isEmpty()) {
                            res = runCatching {
                                api.ytSearch(
                                    q = q.ifBlank { "live" },
                                    regionCode = region,
                                    mode = "live",
                                    order = "relevance",
                                    pageToken = pageToken,
                                )
                            }.getOrNull()
                        }
                        if (res == null || res.items.isEmpty()) {
                            res = runCatching {
                                api.ytSearch(
                                    q = "news live",
                                    regionCode = region,
                                    mode = "live",
                                    order = "relevance",
                                    pageToken = null,
                                )
                            }.getOrNull()
                        }
                        list = res?.items.orEmpty().map { normalizeYtClip(it) }
                        nextToken = res?.nextPageToken ?: ""
                    }
                    "short" -> {
                        val userQ = snap.ytQuery.trim()
                        // Trending is used only for the first page of a shorts feed with no user
                        // query.
                        val useTrending = userQ.isBlank() && !append
                        if (useTrending) {
                            val catId = snap.ytCategoryId.takeIf { it.isNotBlank() }
                            val res = api.ytPopular(regionCode = region, categoryId = catId, limit = 40)
                            // Clips of 90 s or less, or with unknown duration, count as shorts.
                            list = res.items
                                .map { normalizeYtClip(it) }
                                .filter { (it.durationSec ?: 0) <= 90 || it.durationSec == null }
                            // Too few short trending clips: fall through to the shorts search
                            if (list.size >= 6) {
                                // Example: 8 short trending clips are shown directly; with 5, the
                                // code falls through to the shorts search.
                                if (seq != feedSeq) return@launch
                                _state.update {
                                    it.copy(
                                        loadingFeed = false,
                                        ytLoadingMore = false,
                                        error = null,
                                        items = list,
                                        ytNextPageToken = res.nextPageToken ?: "",
                                    )
                                }
                                return@launch
                            }
                        }
                        val baseQ = when (region) {
                            "RU" -> "shorts россия"
                            "NL" -> "shorts nederland"
                            "US" -> "shorts usa"
                            "KZ" -> "shorts қазақстан"
                            else -> "shorts россия"
                        }
                        val q = userQ.ifBlank { baseQ }
                        // The default query is sorted by date; a user query by relevance.
                        val order = if (userQ.isBlank()) "date" else "relevance"
                        val res = api.ytSearch(
                            q = q,
                            regionCode = region,
                            mode = "short",
                            order = order,
                            pageToken = pageToken,
                        )
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "search" -> {
                        val q = snap.ytQuery.trim()
                        if (q.isBlank()) {
                            _state.update {
                                it.copy(
                                    loadingFeed = false,
                                    ytLoadingMore = false,
                                    error = "Введите запрос или ссылку на плейлист",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        val plFromUrl = YoutubeLocalStore.parsePlaylistId(q)
                        // A playlist link typed into search switches ytMode to playlist before the
                        // load, so later pages come from the playlist.
                        if (plFromUrl.isNotBlank()) {
                            _state.update {
                                it.copy(
                                    ytMode = "playlist",
                                    ytPlaylistId = plFromUrl,
                                )
                            }
                            val res = api.ytPlaylist(plFromUrl, pageToken = pageToken)
                            list = res.items.map { normalizeYtClip(it) }
                            nextToken = res.nextPageToken ?: ""
                        } else {
                            // A duration of "any" is sent as no filter.
                            val res = api.ytSearch(
                                q = q,
                                regionCode = region,
                                mode = "all",
                                order = snap.ytSearchOrder,
                                duration = snap.ytSearchDuration.takeIf { it != "any" },
                                pageToken = pageToken,
                            )
                            list = res.items.map { normalizeYtClip(it) }
                            nextToken = res.nextPageToken ?: ""
                        }
                    }
                    else -> {
                        val catId = snap.ytCategoryId.takeIf { it.isNotBlank() }
                        // Popular is the default for every other mode, filtered by category when
                        // one is set.
                        val res = api.ytPopular(region, categoryId = catId, pageToken = pageToken)
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                }
                // Dropped when a newer load started while this one waited on the network.
                if (seq != feedSeq) return@launch
                val merged = if (append) {
                    val prev = _state.value.items
                    val ids = prev.map { it.videoId }.toHashSet()
                    // ids.add is false for a repeat, so the filter drops videos already in the
                    // feed as well as repeats within the new page. Example: feed has a and b, page
                    // has b, c, c → a, b, c.
                    prev + list.filter { it.videoId.isNotBlank() && ids.add(it.videoId) }
                } else {
                    // While the player is open, the clip it shows stays first: a load that lands
                    // after openYoutubeById (the start's feed load) must not take it away.
                    val open = _state.value.run { items.firstOrNull { playerOpen && it.id == activeClipId } }
                    // Example: player open on clip yt_abc, which is missing from the new list →
                    // yt_abc first, then the list without other entries of that video.
                    if (open == null || list.any { it.id == open.id }) list else listOf(open) + list.filter { it.videoId != open.videoId }
                }
                _state.update {
                    it.copy(
                        section = "youtube",
                        tab = "youtube",
                        loadingFeed = false,
                        ytLoadingMore = false,
                        items = merged,
                        ytNextPageToken = nextToken,
                        error = if (merged.isEmpty()) {
                            // The empty-result text depends on the mode captured in the snapshot.
                            when (snap.ytMode) {
                                "history" -> "История пуста"
                                "likes" -> "Избранное пусто — нажмите ★ на ролике"
                                "following" -> "Нет роликов с подписок"
                                "live" -> "Сейчас нет прямых эфиров"
                                else -> "Ничего не найдено"
                            }
                        } else {
                            null
                        },
                    )
                }
            } catch (e: Exception) {
                // Stale failures are ignored. A failed append keeps items, and a failed fresh load
                // empties them.
                if (seq != feedSeq) return@launch
                _state.update {
                    it.copy(
                        items = if (append) it.items else emptyList(),
                        loadingFeed = false,
                        ytLoadingMore = false,
                        error = e.message ?: "YouTube временно недоступен",
                    )
                }
            }
        }
    }

    // Points the thumbnail and embed URLs of a YouTube clip at the server's proxy endpoints.
    private fun normalizeYtClip(clip: ClipItemDto): ClipItemDto {
        // Example: a thumb starting with http is replaced by the server thumb path for the id;
        // "/img/x.jpg" becomes base plus that path; blank becomes the server thumb path. Absolute
        // embed URLs, unlike thumbnails, are kept. A blank videoId returns the clip untouched.
        val vid = clip.videoId.trim()
        if (vid.isBlank()) return clip
        val base = BackendUrl.base
        return clip.copy(
            service = "youtube",
            thumbUrl = when {
                clip.thumbUrl.startsWith("http") -> "$base/api/clips/yt/thumb/$vid"
                clip.thumbUrl.startsWith("/") -> base + clip.thumbUrl
                clip.thumbUrl.isNotBlank() -> base + "/" + clip.thumbUrl.trimStart(*charArrayOf())
                else -> "$base/api/clips/yt/thumb/$vid"
            },
            embedUrl = when {
                clip.embedUrl.startsWith("http") -> clip.embedUrl
                clip.embedUrl.startsWith("/") -> base + clip.embedUrl
                clip.embedUrl.isNotBlank() -> base + "/" + clip.embedUrl.trimStart(*charArrayOf())
                else -> "$base/api/clips/yt/player/$vid"
            },
        )
    }

    fun openYtChannel(channelId: String, title: String = "") {
        val id = channelId.trim()
        // A blank channel id leaves the mode and feed unchanged.
        if (id.isBlank()) {
            showToast("")
            return
        }
        // Channel mode starts from an empty list with the given title, which the response may
        // later overwrite.
        _state.update {
            it.copy(
                tab = "youtube",
                service = "youtube",
                items = emptyList(),
                loadingFeed = true,
                error = null,
                hasMore = false,
                nextCursor = null,
                ytMode = "channel",
                ytChannelId = id,
                ytChannelTitle = title.ifBlank { "" },
            )
        }
        loadYoutubeHub()
    }

    fun toggleYtLike(clip: ClipItemDto) {
        // YoutubeLocalStore toggles the like and reports the new state for the toast; in likes
        // mode the list reloads so the change shows at once.
        val isNowLiked = YoutubeLocalStore.toggleLike(appContext, clip)
        showToast(if (isNowLiked) "В избранное" else "Убрано из избранного")
        if (_state.value.ytMode == "likes") loadYoutubeHub()
    }

    /**
     * Loads the feed for non-YouTube sections. YouTube sections hand off to loadYoutubeHub with
     * refresh passed as force.
     */
    fun loadFeed(refresh: Boolean = false) {
        val current = _state.value
        if (current.section == "youtube" || current.section == "shorts") {
            loadYoutubeHub(force = refresh)
            return
        }
        val seq = ++feedSeq
        val service = current.service
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            // Already loaded TV channels stay visible while the list reloads.
            _state.update {
                it.copy(
                    items = if (service == "tv" && it.tvWarm) it.items else emptyList(),
                    loadingFeed = true,
                    error = null,
                )
            }
            if (service == "tv") {
                val tvGroupKey = current.tvGroup.ifBlank { "all" }
                // Blank country means "ru" for the cache key; the group defaults to "all".
                val cacheKey = current.tvCountry.ifBlank { "ru" }
                val cachedTv = readCachedTvChannels(cacheKey, tvGroupKey)
                val cacheSavedAt = tvCachePrefs.getLong("tv_saved_at", 0L)
                // Example: saved 23 h ago is fresh, 25 h ago is stale. A missing timestamp (0) is
                // never fresh.
                val cacheFresh = cacheSavedAt > 0L && System.currentTimeMillis() - cacheSavedAt <= tvCacheTtlMs
                if (cachedTv != null) {
                    // Channels are tagged with the country the cache recorded, else the current
                    // one.
                    val cachedCountry = cachedTv.country.ifBlank { current.tvCountry }
                    // Cached channels are shown at once; loadingFeed stays on only when the cache is stale.
                    _state.update {
                        it.copy(
                            tvGroups = cachedTv.groupInfos.ifEmpty { cachedTv.groups.map { group -> TvGroupInfo(group, TvCategoryLabels.ru(group)) } },
                            items = cachedTv.channels.map { tv -> tv.toClipItem(cachedCountry) }
                                .filter { item -> item.service.equals("tv", ignoreCase = true) },
                            loadingFeed = !cacheFresh,
                            tvWarm = true,
                        )
                    }
                }
                try {
                    // A blank or "all" group is sent as no group.
                    val tv = api.tvChannels(
                        country = current.tvCountry.takeIf { it.isNotBlank() } ?: "ru",
                        group = tvGroupKey.takeIf { it.isNotBlank() && it != "all" },
                    )
                    // Dropped if a newer load started or the user left TV meanwhile.
                    if (seq != feedSeq || _state.value.service != "tv") return@launch
                    // Saved under the requested country and group, not the country in the
                    // response, so the next read with the same selection finds it.
                    saveCachedTvChannels(current.tvCountry.takeIf { it.isNotBlank() } ?: "ru", tvGroupKey, tv)
                    val tvCountry = tv.country.ifBlank { current.tvCountry }
                    val channels = tv.channels.map { channel -> channel.toClipItem(tvCountry) }
                        .filter { item -> item.service.equals("tv", ignoreCase = true) }
                    _state.update {
                        it.copy(
                            loadingFeed = false,
                            tvGroups = tv.groupInfos.ifEmpty { tv.groups.map { group -> TvGroupInfo(group, TvCategoryLabels.ru(group)) } },
                            items = channels,
                            error = if (channels.isEmpty()) {
                                // The empty message names the country when no group is chosen,
                                // otherwise the category.
                                if (current.tvGroup == "all") "Нет каналов в этой стране" else "Нет каналов в этой категории"
                            } else {
                                null
                            },
                        )
                    }
                } catch (t: Throwable) {
                    // On failure, channels already shown from the cache stay in items; only
                    // loadingFeed and error change.
                    if (seq != feedSeq || _state.value.service != "tv") return@launch
                    _state.update {
                        it.copy(loadingFeed = false, error = t.message ?: "Не удалось загрузить ТВ")
                    }
                }
                return@launch
            }
            try {
                // Asks for up to 120 clips of the current service and rubric; refresh comes from
                // refreshFeed.
                val feed = api.clipsFeed(
                    service = service,
                    rubric = current.rubric,
                    limit = 120,
                    refresh = refresh,
                )
                if (seq != feedSeq || _state.value.service != service) return@launch
                // Only items of the requested service remain, and TV items never enter this feed.
                val filtered = feed.items.filter { it.service.equals(service, ignoreCase = true) && !it.service.equals("tv", ignoreCase = true) }
                _state.update {
                    it.copy(loadingFeed = false, items = filtered, error = if (filtered.isEmpty()) "Пока нет клипов в этой рубрике" else null)
                }
            } catch (t: Throwable) {
                if (seq != feedSeq || _state.value.service != service) return@launch
                _state.update {
                    it.copy(loadingFeed = false, error = t.message ?: "Не удалось загрузить ленту")
                }
            }
        }
    }

    /**
     * Returns the same api instance this ViewModel uses.
     */
    fun editorApi(): QchatApi = api
}
