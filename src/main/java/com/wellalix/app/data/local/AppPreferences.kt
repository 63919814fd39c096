/*
 * Stores app-level and account-level settings, per-chat state and small local histories in one
 * Preferences DataStore. Each group is exposed as a Flow and changed through suspend setters.
 * Every setter runs a single DataStore edit, so its read-modify-write applies atomically to the
 * latest stored snapshot, and the data stream that all the exposed flows wrap then emits that
 * snapshot. Scalar settings use typed keys declared in the companion object, and chat id sets are
 * kept as string sets of decimal ids. Drafts, per-chat wallpapers, call history and recent
 * stickers are each packed into one string by the private encoders and internal parsers defined
 * here.
 */
package com.wellalix.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * A top-level delegate, so the whole process shares one DataStore for the "qchat_settings" file.
 * DataStore allows only one active instance per file, and a second instance for the same name
 * fails at runtime.
 */
val Context.settingsDataStore by preferencesDataStore(name = "qchat_settings")

/**
 * Локальные настройки уровня приложения/аккаунта: тема, мьют чатов, качество видео-кружков.
 */
class AppPreferences(private val context: Context) {

    // Every flow below wraps the same settingsDataStore.data stream, so an edit to any key, even
    // an unrelated one, sends a new snapshot upstream of each wrapper.
    val themeMode: Flow<ThemeMode> = ThemeModeFlow(context.settingsDataStore.data)
    val notificationPrefs: Flow<NotificationPrefs> = NotificationPrefsFlow(context.settingsDataStore.data)
    val privacyPrefs: Flow<PrivacyPrefs> = PrivacyPrefsFlow(context.settingsDataStore.data)
    val dataStoragePrefs: Flow<DataStoragePrefs> = DataStoragePrefsFlow(context.settingsDataStore.data)
    val clipQuality: Flow<ClipQuality> = ClipQualityFlow(context.settingsDataStore.data)
    val appLockPrefs: Flow<AppLockPrefs> = AppLockPrefsFlow(context.settingsDataStore.data)
    val language: Flow<AppLanguage> = AppLanguageFlow(context.settingsDataStore.data)
    val pinnedChats: Flow<Set<Long>> = PinnedChatIdsFlow(context.settingsDataStore.data)
    val mutedChats: Flow<Set<Long>> = MutedChatIdsFlow(context.settingsDataStore.data)
    val archivedChats: Flow<Set<Long>> = ArchivedChatIdsFlow(context.settingsDataStore.data)
    val chatAppearance: Flow<ChatAppearancePrefs> = ChatAppearanceFlow(context.settingsDataStore.data)
    val drafts: Flow<Map<Long, String>> = DraftsFlow(context.settingsDataStore.data, this)
    val chatWallpapers: Flow<Map<Long, ChatWallpaperOverride>> =
        WallpapersFlow(context.settingsDataStore.data, this)

    val callHistory: Flow<List<LocalCallHistoryEntry>> =
        CallHistoryFlow(context.settingsDataStore.data, this)

    val recentStickers: Flow<List<String>> = RecentStickersFlow(context.settingsDataStore.data, this)

    val phoneSyncPromptDone: Flow<Boolean> = PhoneSyncPromptDoneFlow(context.settingsDataStore.data)

    // Each migration runs inside one edit transaction, so its changes are either all written or,
    // if the block throws, none are.
    suspend fun migrateCallRingtoneDefaultToSystem() {
        context.settingsDataStore.edit { it.migrateCallRingtoneDefaultToSystem() }
    }

    suspend fun migrateIosTonesV1() {
        context.settingsDataStore.edit { it.migrateIosTonesV1() }
    }

    suspend fun migrateAppearanceScaleDefaultsV2() {
        context.settingsDataStore.edit { it.migrateAppearanceScaleDefaultsV2() }
    }

    // Reads one snapshot of the stored wallpaper string rather than observing it. It returns a
    // default ChatWallpaperOverride() when the chat has no record or its record failed to parse.
    suspend fun getChatWallpaper(chatId: Long): ChatWallpaperOverride {
        val all = parseWallpapers(ChatWallpaperFlow(context.settingsDataStore.data).first())
        return all[chatId] ?: ChatWallpaperOverride()
    }

    suspend fun setChatWallpaper(chatId: Long, override: ChatWallpaperOverride) {
        context.settingsDataStore.edit { prefs ->
            val map = parseWallpapers(prefs[CHAT_WALLPAPERS]).toMutableMap()
            // An override whose isOverriding() is false deletes the chat's record instead of being
            // stored. clearChatWallpaper goes through this same path with a default
            // ChatWallpaperOverride().
            if (!override.isOverriding()) map.remove(chatId)
            else map[chatId] = override
            // The whole map is re-encoded and written back, so any record that parseWallpapers
            // skipped as malformed is dropped from storage by this write.
            prefs[CHAT_WALLPAPERS] = encodeWallpapers(map)
        }
    }

    suspend fun clearChatWallpaper(chatId: Long) = setChatWallpaper(chatId, ChatWallpaperOverride())

    // Reads one snapshot; a chat with no stored draft yields an empty string.
    suspend fun getDraft(chatId: Long): String =
        parseDrafts(DraftFlow(context.settingsDataStore.data).first())[chatId].orEmpty()

    suspend fun setDraft(chatId: Long, text: String) {
        context.settingsDataStore.edit { prefs ->
            val drafts = parseDrafts(prefs[DRAFTS]).toMutableMap()
            // Only trailing whitespace is cut, and leading whitespace is kept.
            val trimmed = text.trimEnd()
            // A draft of only spaces or newlines counts as blank and deletes the entry. Otherwise
            // at most the first 4 000 characters are kept, so a 5 000-character draft is stored as
            // its first 4 000.
            if (trimmed.isBlank()) drafts.remove(chatId) else drafts[chatId] = trimmed.take(4_000)
            // Rewriting the full map also drops records that parseDrafts rejected.
            prefs[DRAFTS] = encodeDrafts(drafts)
        }
    }

    suspend fun clearAccountLocalData() {
        context.settingsDataStore.edit { it.clearAccountLocalData() }
    }

    suspend fun setChatMuted(chatId: Long, muted: Boolean) {
        context.settingsDataStore.edit { applyChatMuted(it, chatId, muted) }
    }

    suspend fun syncMutedFromChats(mutedIds: Set<Long>) {
        // MutedChatsSyncBlock is passed directly as the edit transform instead of a lambda, so its
        // whole body runs in this one transaction.
        context.settingsDataStore.edit(MutedChatsSyncBlock(mutedIds))
    }

    suspend fun setClipQuality(quality: ClipQuality) {
        context.settingsDataStore.edit { it.setClipQuality(quality) }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        context.settingsDataStore.edit { it.setThemeMode(mode) }
    }

    suspend fun setNotificationEnabled(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationEnabled(v) }
    }

    suspend fun setNotificationSound(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationSound(v) }
    }

    suspend fun setNotificationPreview(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationPreview(v) }
    }

    suspend fun setNotificationVibration(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationVibration(v) }
    }

    suspend fun setNotificationSoundMessages(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationSoundMessages(v) }
    }

    suspend fun setNotificationSoundGroups(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationSoundGroups(v) }
    }

    suspend fun setNotificationSoundCalls(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationSoundCalls(v) }
    }

    suspend fun setCallRingtoneId(id: String) {
        context.settingsDataStore.edit { it.setCallRingtoneId(id) }
    }

    suspend fun setMessageSoundId(id: String) {
        context.settingsDataStore.edit { it.setMessageSoundId(id) }
    }

    suspend fun setAppUiScale(scale: Float) {
        // The scale is clamped before it is stored, so 2.0f is saved as 1.4f and 0.5f as 0.85f.
        context.settingsDataStore.edit { it.setAppUiScale(scale.coerceIn(0.85f, 1.4f)) }
    }

    suspend fun setNotificationVibrationMessages(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationVibrationMessages(v) }
    }

    suspend fun setNotificationVibrationCalls(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationVibrationCalls(v) }
    }

    suspend fun setPrivacyLastSeen(v: Boolean) {
        context.settingsDataStore.edit { it.setPrivacyLastSeen(v) }
    }

    suspend fun setPrivacyOnline(v: Boolean) {
        context.settingsDataStore.edit { it.setPrivacyOnline(v) }
    }

    suspend fun setPrivacyPhone(v: Boolean) {
        context.settingsDataStore.edit { it.setPrivacyPhone(v) }
    }

    suspend fun setPrivacyEmail(v: Boolean) {
        context.settingsDataStore.edit { it.setPrivacyEmail(v) }
    }

    suspend fun setPrivacySearch(v: Boolean) {
        context.settingsDataStore.edit { it.setPrivacySearch(v) }
    }

    suspend fun syncPinnedFromServer(pinnedIds: Set<Long>) {
        context.settingsDataStore.edit { syncPinnedFromServer(it, pinnedIds) }
    }

    suspend fun syncArchivedFromServer(archivedIds: Set<Long>) {
        context.settingsDataStore.edit(ArchivedChatsSyncBlock(archivedIds))
    }

    suspend fun setChatPinnedLocal(chatId: Long, pinned: Boolean) {
        context.settingsDataStore.edit { applyChatPinnedLocal(it, chatId, pinned) }
    }

    suspend fun togglePinnedChat(chatId: Long) {
        context.settingsDataStore.edit { togglePinnedChat(it, chatId) }
    }

    suspend fun setChatArchived(chatId: Long, archived: Boolean) {
        context.settingsDataStore.edit { it.setChatArchived(chatId, archived) }
    }

    suspend fun setChatTextSizeLevel(level: Int) {
        // The level is clamped to 0..3 before the edit, so -1 is stored as 0 and 7 as 3.
        context.settingsDataStore.edit { applyChatTextSizeLevel(it, level.coerceIn(0, 3)) }
    }

    suspend fun setChatTextScale(scale: Float) {
        // Uses the same 0.85..1.4 clamp as setAppUiScale, so 1.5f is stored as 1.4f.
        context.settingsDataStore.edit { applyChatTextScale(it, scale.coerceIn(0.85f, 1.4f)) }
    }

    suspend fun setChatBubbleRadiusDp(radius: Int) {
        // The requested radius is not checked here. It goes to applyChatBubbleRadiusDp together
        // with this list of allowed values.
        val allowed = listOf(12, 16, 20, 24)
        context.settingsDataStore.edit { applyChatBubbleRadiusDp(it, allowed, radius) }
    }

    suspend fun setChatBubbleStyle(style: String) {
        // An unknown style is replaced by "default" before the edit. Only a value found in
        // ChatAppearancePrefs.BUBBLE_STYLES, or "default" itself, reaches storage.
        val allowed = if (style in ChatAppearancePrefs.BUBBLE_STYLES) style else "default"
        context.settingsDataStore.edit { applyChatBubbleStyle(it, allowed) }
    }

    suspend fun setChatWallpaperMode(mode: Int) {
        context.settingsDataStore.edit { applyChatWallpaperMode(it, mode) }
    }

    suspend fun setChatWallpaperColor(argb: Int) {
        context.settingsDataStore.edit { applyChatWallpaperColor(it, argb) }
    }

    suspend fun setChatWallpaperPath(path: String) {
        context.settingsDataStore.edit { applyChatWallpaperPath(it, path) }
    }

    suspend fun setChatListLines(lines: Int) {
        context.settingsDataStore.edit { applyChatListLines(it, lines) }
    }

    suspend fun setChatSwipeAction(action: Int) {
        context.settingsDataStore.edit { applyChatSwipeAction(it, action) }
    }

    suspend fun setAccentColorArgb(argb: Int) {
        context.settingsDataStore.edit { it.setAccentColorArgb(argb) }
    }

    suspend fun setNotificationPrivate(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationPrivate(v) }
    }

    suspend fun setNotificationGroups(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationGroups(v) }
    }

    suspend fun setNotificationMentionsOnly(v: Boolean) {
        context.settingsDataStore.edit { it.setNotificationMentionsOnly(v) }
    }

    suspend fun setPrivacyLastSeenLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyLastSeenLevel(level) }
    }

    suspend fun setPrivacyProfilePhotoLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyProfilePhotoLevel(level) }
    }

    suspend fun setPrivacyMessagesLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyMessagesLevel(level) }
    }

    suspend fun setPrivacyAddGroupsLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyAddGroupsLevel(level) }
    }

    suspend fun setPrivacyCallsLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyCallsLevel(level) }
    }

    suspend fun setPrivacyOnlineLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyOnlineLevel(level) }
    }

    suspend fun setPrivacyPhoneLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacyPhoneLevel(level) }
    }

    suspend fun setPrivacySearchLevel(level: Int) {
        context.settingsDataStore.edit { it.setPrivacySearchLevel(level) }
    }

    suspend fun setAutoDownloadWifi(mask: Int) {
        context.settingsDataStore.edit { it.setAutoDownloadWifi(mask) }
    }

    suspend fun setAutoDownloadMobile(mask: Int) {
        context.settingsDataStore.edit { it.setAutoDownloadMobile(mask) }
    }

    suspend fun setAppLockEnabled(v: Boolean) {
        context.settingsDataStore.edit { it.setAppLockEnabled(v) }
    }

    suspend fun setAppLockPinHash(hash: String) {
        context.settingsDataStore.edit { it.setAppLockPinHash(hash) }
    }

    suspend fun setAppLockBiometric(v: Boolean) {
        context.settingsDataStore.edit { it.setAppLockBiometric(v) }
    }

    suspend fun setLanguage(lang: AppLanguage) {
        context.settingsDataStore.edit { it.setLanguage(lang) }
    }

    suspend fun setNightScheduleEnabled(enabled: Boolean) {
        context.settingsDataStore.edit { it.setNightScheduleEnabled(enabled) }
    }

    suspend fun setNightScheduleHours(startMinutes: Int, endMinutes: Int) {
        context.settingsDataStore.edit { it.setNightScheduleHours(startMinutes, endMinutes) }
    }

    suspend fun appendCallHistory(entry: LocalCallHistoryEntry) {
        context.settingsDataStore.edit { prefs ->
            val list = parseCallHistory(prefs[CALL_HISTORY]).toMutableList()
            // The newest entry goes first.
            list.add(0, entry)
            // The oldest entries fall off the end. With 40 stored, an append makes 41 and the last
            // one is removed, which leaves 40.
            while (list.size > MAX_CALL_HISTORY) list.removeAt(list.lastIndex)
            prefs[CALL_HISTORY] = encodeCallHistory(list)
        }
    }

    // Replaces the whole history in the order given, with no sorting. Only the first
    // MAX_CALL_HISTORY entries are kept, so 50 entries are stored as the first 40.
    suspend fun replaceCallHistory(entries: List<LocalCallHistoryEntry>) {
        context.settingsDataStore.edit { prefs ->
            prefs[CALL_HISTORY] = encodeCallHistory(entries.take(MAX_CALL_HISTORY))
        }
    }

    suspend fun addRecentSticker(sticker: String) {
        val s = sticker.trim()
        // An empty or whitespace-only sticker returns before any edit, so storage is not touched.
        if (s.isEmpty()) return
        context.settingsDataStore.edit { prefs ->
            val list = parseRecentStickers(prefs[RECENT_STICKERS]).toMutableList()
            // Removing before inserting moves a repeated sticker to the front instead of
            // duplicating it. For example, [a, b, c] plus b gives [b, a, c].
            list.remove(s)
            list.add(0, s)
            // The list is then capped at MAX_RECENT_STICKERS (24), which drops the least recently
            // used sticker.
            while (list.size > MAX_RECENT_STICKERS) list.removeAt(list.lastIndex)
            prefs[RECENT_STICKERS] = encodeRecentStickers(list)
        }
    }

    suspend fun setPhoneSyncPromptDone(done: Boolean) {
        context.settingsDataStore.edit { it.setPhoneSyncPromptDone(done) }
    }

    suspend fun setPhoneSyncMatchIds(ids: Set<Long>) {
        context.settingsDataStore.edit { it.setPhoneSyncMatchIds(ids) }
    }

    // Reads one snapshot of a set of decimal strings. A missing key gives an empty set, and any
    // entry that doesn't parse as a Long is skipped rather than failing.
    suspend fun getPhoneSyncMatchIds(): Set<Long> =
        context.settingsDataStore.data.first()[PHONE_SYNC_MATCH_IDS]
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()

    // Decodes the same way as getPhoneSyncMatchIds, so unparsable entries are silently dropped.
    suspend fun getViewedStatusIds(): Set<Long> =
        context.settingsDataStore.data.first()[VIEWED_STATUS_IDS]
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()

    suspend fun addViewedStatusId(id: Long) {
        // An id of zero or below is ignored without opening an edit.
        if (id <= 0L) return
        context.settingsDataStore.edit { it.addViewedStatusId(id) }
    }

    // Записи разделены \u001e, поля — \u001f: chatId, режим, цвет, путь (остаток склеивается через "|").
    internal fun parseWallpapers(raw: String?): Map<Long, ChatWallpaperOverride> {
        // Null, empty or whitespace-only input yields an empty map.
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split("\u001e").mapNotNull { record ->
            val parts = record.split('\u001f')
            // A record with fewer than three fields is skipped, as is one whose chatId or mode
            // isn't a number. A bad color does not drop the record; it falls back to the fixed
            // default below.
            if (parts.size < 3) return@mapNotNull null
            val chatId = parts[0].toLongOrNull() ?: return@mapNotNull null
            val mode = parts[1].toIntOrNull() ?: return@mapNotNull null
            val color = parts[2].toIntOrNull() ?: -14997450
            // A record with an empty fourth field splits into four parts and gets path "". A
            // record with only three fields also gets "".
            val path = if (parts.size > 3) parts.drop(3).joinToString("|") else ""
            chatId to ChatWallpaperOverride(mode, color, path)
        }.toMap()
    }

    // Always writes four fields, in the order parseWallpapers reads them. A null path becomes an
    // empty fourth field.
    private fun encodeWallpapers(map: Map<Long, ChatWallpaperOverride>): String =
        map.entries.joinToString("\u001e") { (chatId, wallpaper) ->
            "$chatId\u001f${wallpaper.mode}\u001f${wallpaper.colorArgb}\u001f${wallpaper.path.orEmpty()}"
        }

    // Записи разделены \u001e, внутри записи chatId и текст через \u001f.
    internal fun parseDrafts(raw: String?): Map<Long, String> {
        // Null or blank input yields an empty map.
        if (raw.isNullOrBlank()) return emptyMap()
        return raw.split("\u001e").mapNotNull { record ->
            val sep = record.indexOf('\u001f')
            // A result of sep <= 0 covers both a record with no separator (-1) and one that starts
            // with the separator, meaning its chatId is empty.
            if (sep <= 0) return@mapNotNull null
            val chatId = record.substring(0, sep).toLongOrNull() ?: return@mapNotNull null
            // The text is everything after the first separator. A record of "42", the field
            // separator, then "hi" therefore gives 42 to "hi".
            val text = record.substring(sep + 1)
            // Blank texts are dropped, which matches setDraft, which never stores them. If a
            // chatId repeats, the last record wins.
            if (text.isBlank()) null else chatId to text
        }.toMap()
    }

    // Writes chatId and text with no escaping, in the layout parseDrafts expects.
    private fun encodeDrafts(map: Map<Long, String>): String =
        map.entries.joinToString("\u001e") { (chatId, text) -> "$chatId\u001f$text" }

    // Поля записи (см. encodeCallHistoryEntry): id собеседника, видео, исходящий, длительность, время конца, имя, аватар.
    internal fun parseCallHistory(raw: String?): List<LocalCallHistoryEntry> {
        // Null or blank input yields an empty list.
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("\u001e").mapNotNull { record ->
            val parts = record.split('|', limit = 7)
            // Six fields are enough, so an entry without an avatar field is accepted and gets a
            // null avatar.
            if (parts.size < 6) return@mapNotNull null
            val peerId = parts[0].toLongOrNull() ?: return@mapNotNull null
            // The peer id and end time must both parse or the record is skipped, while an
            // unparsable duration falls back to 0.
            val endedAt = parts[4].toLongOrNull() ?: return@mapNotNull null
            // A blank avatar field is stored as null, not as an empty string.
            val avatar = parts.getOrNull(6)?.takeIf { it.isNotBlank() }
            // The video and outgoing flags are true only for exactly "1". The name from parts[5]
            // is the first constructor argument.
            LocalCallHistoryEntry(parts[5], peerId, parts[1] == "1", parts[2] == "1", parts[3].toLongOrNull() ?: 0L, endedAt, avatar)
        }
    }

    // Each entry goes through encodeCallHistoryEntry and the results are joined with the record
    // separator, newest first as appendCallHistory keeps them.
    private fun encodeCallHistory(list: List<LocalCallHistoryEntry>): String =
        list.joinToString("\u001e") { encodeCallHistoryEntry(it) }

    internal fun parseRecentStickers(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Blank pieces are dropped, so a stray or trailing separator never produces an empty
        // sticker.
        return raw.split("\u001e").filter { !it.isBlank() }
    }

    // Joins the list with the record separator, with no escaping, and keeps the order most recent
    // first.
    private fun encodeRecentStickers(list: List<String>): String = list.joinToString("\u001e")

    // The keys are public so top-level edit helpers such as syncPinnedFromServer and
    // togglePinnedChat can use them. Their string names are what is on disk, so renaming one
    // leaves the old value unreachable under the new name.
    companion object {
        // The cap applied by both appendCallHistory and replaceCallHistory.
        private const val MAX_CALL_HISTORY = 40
        // The cap applied by addRecentSticker after it moves a sticker to the front.
        private const val MAX_RECENT_STICKERS = 24
        private const val MAX_VIEWED_STATUS_IDS = 600

        val THEME_MODE = stringPreferencesKey("theme_mode")
        val NOTIF_ENABLED = booleanPreferencesKey("notif_enabled")
        val NOTIF_SOUND = booleanPreferencesKey("notif_sound")
        val NOTIF_PREVIEW = booleanPreferencesKey("notif_preview")
        val NOTIF_VIBRATION = booleanPreferencesKey("notif_vibration")
        val NOTIF_SOUND_MESSAGES = booleanPreferencesKey("notif_sound_messages")
        val NOTIF_SOUND_GROUPS = booleanPreferencesKey("notif_sound_groups")
        val NOTIF_SOUND_CALLS = booleanPreferencesKey("notif_sound_calls")
        val NOTIF_CALL_RINGTONE = stringPreferencesKey("notif_call_ringtone")
        val NOTIF_MESSAGE_SOUND = stringPreferencesKey("notif_message_sound")
        val NOTIF_CALL_RINGTONE_SYSTEM_DEFAULT =
            booleanPreferencesKey("notif_call_ringtone_system_default_v1")
        val NOTIF_IOS_TONES_V1 = booleanPreferencesKey("notif_ios_tones_v1")
        val APPEARANCE_SCALE_DEFAULTS_V2 = booleanPreferencesKey("appearance_scale_defaults_v2")
        val NOTIF_VIBRATION_MESSAGES = booleanPreferencesKey("notif_vibration_messages")
        val NOTIF_VIBRATION_CALLS = booleanPreferencesKey("notif_vibration_calls")
        val PRIVACY_LAST_SEEN = booleanPreferencesKey("privacy_last_seen")
        val PRIVACY_ONLINE = booleanPreferencesKey("privacy_online")
        val PRIVACY_PHONE = booleanPreferencesKey("privacy_phone")
        val PRIVACY_EMAIL = booleanPreferencesKey("privacy_email")
        val PRIVACY_SEARCH = booleanPreferencesKey("privacy_search")
        // Chat id sets are stored as sets of decimal id strings, such as "42", not as numbers.
        val PINNED_CHATS = stringSetPreferencesKey("pinned_chats")
        val MUTED_CHATS = stringSetPreferencesKey("muted_chats")
        val ARCHIVED_CHATS = stringSetPreferencesKey("archived_chats")
        // One packed string of all drafts, decoded by parseDrafts and written by encodeDrafts.
        val DRAFTS = stringPreferencesKey("chat_drafts")
        val CHAT_TEXT_SIZE = intPreferencesKey("chat_text_size_level")
        val CHAT_TEXT_SCALE = floatPreferencesKey("chat_text_scale")
        val APP_UI_SCALE = floatPreferencesKey("app_ui_scale")
        val CHAT_BUBBLE_RADIUS = intPreferencesKey("chat_bubble_radius_dp")
        val CHAT_BUBBLE_STYLE = stringPreferencesKey("chat_bubble_style")
        val CHAT_WALLPAPER_MODE = intPreferencesKey("chat_wallpaper_mode")
        val CHAT_WALLPAPER_COLOR = intPreferencesKey("chat_wallpaper_color")
        val CHAT_WALLPAPER_PATH = stringPreferencesKey("chat_wallpaper_path")
        val CHAT_LIST_LINES = intPreferencesKey("chat_list_lines")
        val CHAT_SWIPE_ACTION = intPreferencesKey("chat_swipe_action")
        val NIGHT_SCHEDULE = booleanPreferencesKey("night_schedule_enabled")
        val NIGHT_START = intPreferencesKey("night_start_minutes")
        val NIGHT_END = intPreferencesKey("night_end_minutes")
        val ACCENT_COLOR = intPreferencesKey("accent_color_argb")
        val NOTIF_PRIVATE = booleanPreferencesKey("notif_private_enabled")
        val NOTIF_GROUPS = booleanPreferencesKey("notif_groups_enabled")
        val NOTIF_MENTIONS_ONLY = booleanPreferencesKey("notif_mentions_only")
        val PRIVACY_LAST_SEEN_LEVEL = intPreferencesKey("privacy_last_seen_level")
        val PRIVACY_PHOTO_LEVEL = intPreferencesKey("privacy_profile_photo_level")
        val PRIVACY_MESSAGES_LEVEL = intPreferencesKey("privacy_messages_level")
        val PRIVACY_ADD_GROUPS_LEVEL = intPreferencesKey("privacy_add_groups_level")
        val PRIVACY_CALLS_LEVEL = intPreferencesKey("privacy_calls_level")
        val PRIVACY_ONLINE_LEVEL = intPreferencesKey("privacy_online_level")
        val PRIVACY_PHONE_LEVEL = intPreferencesKey("privacy_phone_level")
        val PRIVACY_SEARCH_LEVEL = intPreferencesKey("privacy_search_level")
        val AUTO_DOWNLOAD_WIFI = intPreferencesKey("auto_download_wifi")
        val AUTO_DOWNLOAD_MOBILE = intPreferencesKey("auto_download_mobile")
        val APP_LOCK_ENABLED = booleanPreferencesKey("app_lock_enabled")
        val APP_LOCK_PIN_HASH = stringPreferencesKey("app_lock_pin_hash")
        val APP_LOCK_BIOMETRIC = booleanPreferencesKey("app_lock_biometric")
        val CLIP_QUALITY = stringPreferencesKey("clip_quality")
        val LANGUAGE = stringPreferencesKey("app_language")
        // One packed string of per-chat wallpaper records, read by parseWallpapers and written by
        // encodeWallpapers.
        val CHAT_WALLPAPERS = stringPreferencesKey("chat_wallpapers_v1")
        // The packed call history, newest first and capped at MAX_CALL_HISTORY.
        val CALL_HISTORY = stringPreferencesKey("local_call_history_v1")
        // The packed recent-sticker list, most recent first and capped at MAX_RECENT_STICKERS.
        val RECENT_STICKERS = stringPreferencesKey("recent_stickers_v1")
        val PHONE_SYNC_PROMPT_DONE = booleanPreferencesKey("phone_sync_prompt_done")
        val PHONE_SYNC_MATCH_IDS = stringSetPreferencesKey("phone_sync_match_ids")
        // The viewed status ids, kept as decimal strings. getViewedStatusIds skips any entry that
        // isn't a valid Long.
        val VIEWED_STATUS_IDS = stringSetPreferencesKey("viewed_status_ids_v1")
    }
}
