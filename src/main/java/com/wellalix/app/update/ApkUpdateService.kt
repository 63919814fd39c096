/*
 * Downloads an APK update inside an Android foreground service, resuming a partial file on disk
 * with HTTP Range requests and retrying failed attempts. The companion object holds process-wide
 * state: a StateFlow of UpdateDownloadUiState for the UI, the last request parameters and a
 * high-water progress percent. Shared preferences persist the URL, version, total, watermark and
 * expected size and hash across service restarts. Static helpers send intents to onStartCommand,
 * which dispatches on the action and, for start or resume, launches one coroutine:
 * downloadWithRetries calls download, which streams into a fixed file, checks it with ApkIntegrity
 * and returns it. Pause and cancel are atomic flags that the read loop polls, and the coroutine's
 * outcome handlers set the final state, post notifications and stop the service.
 */
package com.wellalix.app.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.wellalix.app.R
import com.wellalix.app.ui.components.resolveMediaUrl
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.SocketException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Загрузка APK обновления в foreground-сервисе с докачкой и повторами.
 *
 * При обрыве — повтор с лимитом; при ошибке файл больше 102400 байт сохраняется для продолжения.
 */
class ApkUpdateService : Service() {

    /**
     * State lives in the companion object so every service instance and the UI in the same process
     * see one StateFlow, one high-water mark and one set of last-request fields.
     */
    companion object {
        const val ACTION_START = "com.wellalix.app.update.START"
        const val ACTION_PAUSE = "com.wellalix.app.update.PAUSE"
        const val ACTION_RESUME = "com.wellalix.app.update.RESUME"
        const val ACTION_CANCEL = "com.wellalix.app.update.CANCEL"
        const val ACTION_INSTALL = "com.wellalix.app.update.INSTALL"

        const val EXTRA_URL = "url"
        const val EXTRA_VERSION = "version"
        const val EXTRA_APK_PATH = "apk_path"
        const val EXTRA_APK_SIZE = "apk_size"
        const val EXTRA_APK_SHA256 = "apk_sha256"

        /**
         * Preference keys let a restarted service or a later resume pick up the URL, version, HTTP
         * total, progress watermark and expected size and hash.
         */
        private const val PREFS = "qchat_apk_update"
        private const val KEY_URL = "url"
        private const val KEY_VERSION = "version"
        private const val KEY_TOTAL = "total"
        private const val KEY_WATERMARK = "watermark"
        private const val KEY_EXPECTED_SIZE = "expected_size"
        private const val KEY_EXPECTED_SHA = "expected_sha"

        /**
         * Each notification has its own ID so progress, ready and error notifications can be
         * replaced or cancelled independently.
         */
        const val NOTIFICATION_ID = 4101
        const val READY_NOTIFICATION_ID = 4102
        const val ERROR_NOTIFICATION_ID = 4103
        const val CHANNEL_ID = "qchat_updates"

        /**
         * The file is fsynced after every 524288 bytes of progress, which bounds how much written
         * data can sit unsynced.
         */
        private const val SYNC_EVERY_BYTES = 512L * 1024
        /** Число попыток загрузки при обрывах. */
        private const val MAX_ATTEMPTS = 6

        /**
         * highWater is the last percent shown; monotonicPercent never lets displayed progress drop
         * below it, and only explicit resets (cancel, integrity failure, success, URL change)
         * bring it back to 0.
         */
        private val highWater = AtomicInteger(0)
        private val _state = MutableStateFlow<UpdateDownloadUiState>(UpdateDownloadUiState.Idle)
        val state: StateFlow<UpdateDownloadUiState> = _state.asStateFlow()

        fun updateState(value: UpdateDownloadUiState) {
            _state.value = value
        }

        /**
         * The last* fields mirror the persisted request. onStartCommand writes them and clearPrefs
         * blanks them, and they serve as defaults for resume() and for the resume intents inside
         * notifications.
         */
        @Volatile
        var lastUrl: String = ""
            private set

        @Volatile
        var lastVersion: String = ""
            private set

        @Volatile
        var lastExpectedSize: Long? = null
            private set

        @Volatile
        var lastExpectedSha: String? = null
            private set

        /**
         * An Error state is cleared first so the UI does not keep showing an old failure. Size is
         * attached only when positive and the hash only when non-blank, so onStartCommand
         * otherwise falls back to the stored values.
         */
        fun start(context: Context, apkUrl: String, versionName: String = "", apkSize: Long? = null, apkSha256: String? = null) {
            clearStaleError()
            val intent = Intent(context, ApkUpdateService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_URL, apkUrl)
                putExtra(EXTRA_VERSION, versionName)
                if (apkSize != null && apkSize > 0L) putExtra(EXTRA_APK_SIZE, apkSize)
                if (!apkSha256.isNullOrBlank()) putExtra(EXTRA_APK_SHA256, apkSha256)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun pause(context: Context) {
            dispatchControl(context, ACTION_PAUSE)
        }

        /**
         * Calling resume(context) alone replays the last request. Each argument falls back to the
         * last* fields again, but only when blank or null. For example, apkSize = 0 is not null,
         * so lastExpectedSize is skipped, no size extra is sent, and onStartCommand reads
         * KEY_EXPECTED_SIZE from prefs.
         */
        fun resume(
            context: Context,
            apkUrl: String = lastUrl,
            versionName: String = lastVersion,
            apkSize: Long? = lastExpectedSize,
            apkSha256: String? = lastExpectedSha
        ) {
            clearStaleError()
            val intent = Intent(context, ApkUpdateService::class.java).apply {
                action = ACTION_RESUME
                putExtra(EXTRA_URL, apkUrl.ifBlank { lastUrl })
                putExtra(EXTRA_VERSION, versionName.ifBlank { lastVersion })
                (apkSize ?: lastExpectedSize)?.takeIf { it > 0 }?.let { putExtra(EXTRA_APK_SIZE, it) }
                (apkSha256 ?: lastExpectedSha)?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_APK_SHA256, it) }
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun cancel(context: Context) {
            dispatchControl(context, ACTION_CANCEL)
        }

        fun isDownloading(): Boolean = _state.value is UpdateDownloadUiState.Downloading

        fun isPaused(): Boolean = _state.value is UpdateDownloadUiState.Paused

        /**
         * Live Downloading or Paused state wins and Ready means 100. Otherwise progress is rebuilt
         * from the persisted watermark and the bytes on disk, at the same path outFile uses.
         * Example: watermark 40, file 300 bytes of a 1000-byte total, giving 30, so the result is
         * 40.
         */
        fun peekProgress(context: Context): Int {
            (_state.value as? UpdateDownloadUiState.Downloading)?.let { return it.progress }
            (_state.value as? UpdateDownloadUiState.Paused)?.let { return it.progress }
            if (_state.value is UpdateDownloadUiState.Ready) return 100
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val watermark = prefs.getInt(KEY_WATERMARK, 0)
            val total = prefs.getLong(KEY_TOTAL, -1L)
            val file = File(File(context.applicationContext.filesDir, "updates"), "qchat-update.apk")
            val disk = if (file.exists()) file.length() else 0L
            return maxOf(watermark, progressPercent(disk, total))
        }

        /**
         * A plain startService is tried first. If the platform rejects the background start with
         * IllegalStateException or SecurityException, the same intent is sent through
         * startForegroundService.
         */
        private fun dispatchControl(context: Context, action: String) {
            val app = context.applicationContext
            val svc = Intent(app, ApkUpdateService::class.java).setAction(action)
            try {
                app.startService(svc)
            } catch (_: IllegalStateException) {
                ContextCompat.startForegroundService(app, svc)
            } catch (_: SecurityException) {
                ContextCompat.startForegroundService(app, svc)
            }
        }

        /**
         * Keeps displayed progress from going backwards and reserves 100 for a complete byte
         * count. Example: highWater 57 and raw 42 give 57. Raw 100 sets highWater to 100. If
         * highWater is 100 and raw falls to 80, the result is capped at 99.
         */
        private fun monotonicPercent(downloaded: Long, total: Long): Int {
            val raw = progressPercent(downloaded, total)
            return when {
                raw >= 100 -> { highWater.set(100); 100 }
                else -> {
                    val next = maxOf(highWater.get(), raw).coerceIn(0, 99)
                    highWater.set(next)
                    next
                }
            }
        }

        /**
         * Integer division floors, so 999 of 1000 bytes gives 99. An unknown total (zero or
         * negative) or nothing downloaded gives 0.
         */
        private fun progressPercent(downloaded: Long, total: Long): Int = when {
            total <= 0L || downloaded <= 0L -> 0
            downloaded >= total -> 100
            else -> ((downloaded * 100) / total).toInt().coerceIn(0, 99)
        }

        /** Ссылки на релизный APK переводим на /api/app/download. */
        private fun preferDownloadEndpoint(url: String): String {
            // A URL that already contains the endpoint loses its query string and everything
            // before the endpoint path. For example, an absolute URL ending in
            // /api/app/download?v=3 becomes /api/app/download. The relative result is later
            // expanded by resolveMediaUrl in download.
            val trimmed = url.trim()
            if (trimmed.isEmpty()) return trimmed
            if (trimmed.contains("/api/app/download")) {
                val base = trimmed.substringBefore('?')
                val start = base.indexOf("/api/app/download")
                return if (start >= 0) base.substring(start) else base
            }
            // Any form of the release APK path, absolute, relative or with a query, is replaced by
            // the bare download endpoint. Other URLs only lose surrounding whitespace.
            if (trimmed.endsWith("/uploads/releases/Qchat.apk") ||
                trimmed.contains("/uploads/releases/Qchat.apk?") ||
                trimmed == "/uploads/releases/Qchat.apk" ||
                trimmed.startsWith("/uploads/releases/Qchat.apk")
            ) {
                return "/api/app/download"
            }
            return trimmed
        }

        /**
         * Used only to compare the stored and new URL, so both are mapped through
         * preferDownloadEndpoint and stripped of trailing slashes before comparison. Blank input
         * gives null, which the caller treats as "no previous URL".
         */
        private fun normalizeUrl(url: String?): String? {
            if (url.isNullOrBlank()) return null
            return preferDownloadEndpoint(url).trimEnd('/')
        }

        /** Читает и отбрасывает ровно [bytes] байт из потока. */
        private fun skipFully(input: InputStream, bytes: Long) {
            // Reads in chunks of at most 32 KiB until the count is consumed. End of stream before
            // that throws IllegalStateException.
            var left = bytes
            val buffer = ByteArray(32 * 1024)
            while (left > 0L) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) throw IllegalStateException("Не удалось пропустить уже скачанные байты")
                left -= n
            }
        }

        private fun isRetryable(throwable: Throwable): Boolean {
            // IntegrityException is always retryable. Any other IOException (SocketException
            // included) is retryable unless its lowercased message contains one of the two
            // early-return markers. Non-IO exceptions retry only on a listed network or HTTP
            // marker. Example: error("... HTTP 503") throws IllegalStateException, "http 503"
            // matches, so it retries, while HTTP 404 does not.
            val msg = throwable.message.orEmpty().lowercase(Locale.ROOT)
            if (throwable is IntegrityException) return true
            if (throwable is SocketException || throwable is IOException) {
                if (msg.contains("несовпадение range")) return false
                if (msg.contains("не apk")) return false
                if (msg.contains("контрольная сумма") || msg.contains("сумма apk")) return true
                if (msg.contains("поврежд") || msg.contains("размер apk") || msg.contains("начинаем заново")) return true
                return true
            }
            val retryMarkers = listOf(
                "stream was reset",
                "internal_error",
                "connection reset",
                "timeout",
                "broken pipe",
                "software caused connection abort",
                "http 502",
                "http 503",
                "http 504"
            )
            return retryMarkers.any { msg.contains(it) }
        }

        private fun humanizeError(throwable: Throwable): String {
            // Checks run in order, so checksum messages win over the network markers. A blank
            // message gets the generic text, and unmatched messages are shown as they are.
            val raw = throwable.message?.takeIf { it.isNotBlank() } ?: return "Ошибка загрузки"
            return when {
                raw.contains("контрольная сумма", ignoreCase = true) ||
                    raw.contains("сумма apk", ignoreCase = true) ->
                    "Файл обновления повредился при загрузке. Нажмите «Обновить» ещё раз"
                throwable is IntegrityException ->
                    "Файл обновления повредился при загрузке. Нажмите «Обновить» ещё раз"
                raw.contains("stream was reset", ignoreCase = true) ->
                    "Связь прервалась (сеть). Можно продолжить"
                raw.contains("INTERNAL_ERROR", ignoreCase = true) ->
                    "Связь прервалась. Можно продолжить"
                raw.contains("timeout", ignoreCase = true) ->
                    "Таймаут сети. Можно продолжить"
                raw.contains("HTTP 502", ignoreCase = true) || raw.contains("HTTP 503", ignoreCase = true) ->
                    "Сервер временно недоступен. Можно продолжить"
                else -> raw
            }
        }

        /**
         * Only an Error state is reset; Downloading, Paused and Ready are left untouched.
         */
        fun clearStaleError() {
            if (_state.value is UpdateDownloadUiState.Error) {
                _state.value = UpdateDownloadUiState.Idle
            }
        }
    }

    /**
     * Control-flow signals thrown from the non-suspending read loop when the atomic flags are set.
     * They are separate from coroutine CancellationException, so onFailure can tell a user pause
     * or cancel from job cancellation.
     */
    private class CancelledException : Exception("cancelled")
    private class PausedException : Exception("paused")

    /** Несовпадение размера или целостности скачанного APK. */
    private class IntegrityException(message: String) : IOException(message)

    /**
     * SupervisorJob keeps a failed child from cancelling the scope. IO dispatcher because download
     * performs blocking network and file I/O. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Flags are set from onStartCommand on the main thread and read by the download coroutine on
     * an IO thread, so they are atomic.
     */
    private val pauseRequested = AtomicBoolean(false)
    private val cancelRequested = AtomicBoolean(false)
    /**
     * The current download; onStartCommand starts a new one only when this is not active.
     */
    private var job: Job? = null

    /**
     * HTTP/1.1 only. callTimeout 0 disables the whole-call limit, so a long download is bounded
     * only by the 15-minute per-read timeout. OkHttp's own connection retry is off, so retries
     * happen only in downloadWithRetries.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.MINUTES)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * The service is used only through start intents, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A null action (for example, the null intent delivered when the system recreates a
     * START_STICKY service) falls through to the start path, like START and RESUME.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if ((action == null || action == ACTION_START || action == ACTION_RESUME) &&
            _state.value is UpdateDownloadUiState.Error
        ) {
            updateState(UpdateDownloadUiState.Idle)
        }
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)

        // When the installer reports the file corrupt, the file, prefs and high-water mark are
        // reset so the next start downloads afresh. The error notification offers no resume.
        if (action == ACTION_INSTALL) {
            val path = intent?.getStringExtra(EXTRA_APK_PATH)
            if (!path.isNullOrBlank()) {
                val result = AppUpdateInstaller.install(this, File(path))
                if (!result.ok) {
                    Log.e("ApkUpdateService", "Install failed: ${result.error}")
                    if (result.corrupt) {
                        File(path).delete()
                        clearPrefs()
                        highWater.set(0)
                        updateState(UpdateDownloadUiState.Idle)
                    }
                    notifyError(result.error ?: "Не удалось открыть установщик", resumable = false)
                }
            }
            return START_NOT_STICKY
        }

        // With an active job the flag is picked up between reads, PausedException is thrown and
        // onFailure calls finishPaused, so the service keeps running until then.
        if (action == ACTION_PAUSE) {
            pauseRequested.set(true)
            if (job?.isActive == true) return START_STICKY
            stopSelf()
            return START_NOT_STICKY
        }

        if (action == ACTION_CANCEL) {
            // The flag is set before cancelling the job so the onFailure handler and the read loop
            // both treat the outcome as cancel, not pause or error.
            cancelRequested.set(true)
            pauseRequested.set(false)
            job?.cancel()
            clearPartial(keepMeta = false)
            highWater.set(0)
            updateState(UpdateDownloadUiState.Idle)
            clearPrefs()
            // A service started through startForegroundService (the dispatchControl fallback) must
            // call startForeground. Failures here are ignored, and the foreground notification is
            // removed right after.
            runCatching {
                ensureChannel()
                startAsForeground("Отмена", 0, indeterminate = true)
            }
            clearAllUpdateNotifications()
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            stopSelf()
            return START_NOT_STICKY
        }

        // URL and version come from the intent. If the URL is blank both are reloaded from prefs,
        // and the version finally falls back to a placeholder word.
        var url = intent?.getStringExtra(EXTRA_URL).orEmpty()
        var version = intent?.getStringExtra(EXTRA_VERSION).orEmpty()
        if (url.isBlank()) {
            url = prefs.getString(KEY_URL, "").orEmpty()
            version = prefs.getString(KEY_VERSION, "").orEmpty()
        }
        if (version.isBlank()) version = prefs.getString(KEY_VERSION, "").orEmpty()
        if (version.isBlank()) version = "обновление"
        url = preferDownloadEndpoint(url)
        // No URL from either source means there is nothing to download.
        if (url.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A positive size extra wins, then a positive stored size, otherwise null. The hash
        // follows the same order before going through ApkIntegrity.normalizeSha.
        val expectedSize = intent?.getLongExtra(EXTRA_APK_SIZE, -1L)
            ?.takeIf { it > 0L }
            ?: prefs.getLong(KEY_EXPECTED_SIZE, -1L).takeIf { it > 0L }
        val expectedSha = ApkIntegrity.normalizeSha(
            intent?.getStringExtra(EXTRA_APK_SHA256) ?: prefs.getString(KEY_EXPECTED_SHA, null)
        )

        // Другой URL/версия — старый частичный файл нельзя продолжать (Range к другому источнику).
        val prevUrl = normalizeUrl(prefs.getString(KEY_URL, null))
        val prevVer = prefs.getString(KEY_VERSION, null)
        val nextUrl = normalizeUrl(url)
        val outFile = outFile()
        // A URL change counts only when a previous URL exists. A version change is ignored when
        // the new version is the placeholder. Example: stored "2.1" and incoming "2.2" means the
        // partial file and its total and watermark are discarded.
        val urlOrVersionChanged = (prevUrl != null && prevUrl != nextUrl) ||
            (!prevVer.isNullOrBlank() && prevVer != version && version != "обновление")
        if (outFile.exists() && outFile.length() > 0L && urlOrVersionChanged) {
            Log.i("ApkUpdateService", "URL/version changed — clearing partial APK")
            outFile.delete()
            prefs.edit().remove(KEY_TOTAL).remove(KEY_WATERMARK).apply()
            highWater.set(0)
        }

        // An existing file is first checked with no expected size or hash. A fatal header result
        // means it cannot be resumed. A file already at or past the expected size gets the full
        // check, and on success it is kept for download to return without a request.
        if (outFile.exists() && outFile.length() > 0L) {
            val quick = ApkIntegrity.validate(outFile, null, null, false)
            if (!quick.ok && quick.fatalHeader) {
                Log.w("ApkUpdateService", "Clearing non-APK partial: ${quick.error}")
                outFile.delete()
                prefs.edit().remove(KEY_TOTAL).remove(KEY_WATERMARK).apply()
                highWater.set(0)
            } else if (expectedSize != null && outFile.length() >= expectedSize) {
                // Полный файл уже на диске — проверяем его целиком (ZIP, размер, SHA).
                val v = ApkIntegrity.validate(
                    outFile,
                    expectedSize,
                    expectedSha,
                    true
                )
                if (!v.ok) {
                    Log.w(
                        "ApkUpdateService",
                        "Clearing corrupt complete APK: ${v.error} (size=${outFile.length()} expected=$expectedSize sha=${v.actualSha256})"
                    )
                    outFile.delete()
                    prefs.edit().remove(KEY_TOTAL).remove(KEY_WATERMARK).apply()
                    highWater.set(0)
                }
            }
        }

        // Parameters are persisted before any download starts so a recreated service with a null
        // intent can continue the same request.
        prefs.edit().apply {
            putString(KEY_URL, url)
            putString(KEY_VERSION, version)
            if (expectedSize != null) putLong(KEY_EXPECTED_SIZE, expectedSize) else remove(KEY_EXPECTED_SIZE)
            if (!expectedSha.isNullOrBlank()) putString(KEY_EXPECTED_SHA, expectedSha) else remove(KEY_EXPECTED_SHA)
        }.apply()
        lastUrl = url
        lastVersion = version
        lastExpectedSize = expectedSize
        lastExpectedSha = expectedSha

        // If a download is already running it keeps its original URL. The new parameters are only
        // stored, and current progress is republished.
        val active = job
        if (active?.isActive == true) {
            publishProgress(version, force = true)
            return START_STICKY
        }

        // Flags are reset only here, after the active-job check, so a START arriving during a
        // running download cannot erase a pending pause or cancel.
        pauseRequested.set(false)
        cancelRequested.set(false)
        clearAllUpdateNotifications()

        ensureChannel()
        val disk = diskBytes()
        val watermark = prefs.getInt(KEY_WATERMARK, 0)
        // No bytes and no watermark resets progress to 0. Otherwise the persisted watermark
        // restores it. Example: after a process restart highWater is 0 and the watermark is 63, so
        // the notification starts at 63 rather than jumping back.
        if (disk <= 0L && watermark <= 0) highWater.set(0) else
            highWater.set(maxOf(highWater.get().coerceAtMost(99), watermark))
        val total = prefs.getLong(KEY_TOTAL, -1L).takeIf { it > 0L } ?: -1L
        val percent = monotonicPercent(disk, total)
        // Foreground is entered before the coroutine launches; the bar is indeterminate only when
        // neither bytes nor a total are known.
        startAsForeground(version, percent, indeterminate = disk <= 0L && total <= 0L)
        emitDownloading(version, disk, total, percent)

        // Outcome priority in onFailure: cancel beats pause, pause beats coroutine cancellation,
        // and anything else is a download error.
        job = scope.launch {
            runCatching { downloadWithRetries(url, version) }
                .onSuccess { finalFile ->
                    highWater.set(0)
                    updateState(UpdateDownloadUiState.Ready(finalFile.absolutePath, version))
                    notifyReady(finalFile, version)
                    clearPrefs()
                    stopForeground(STOP_FOREGROUND_DETACH)
                    stopSelf()
                }
                .onFailure { throwable ->
                    if (cancelRequested.get() || throwable is CancelledException) {
                        clearPartial(keepMeta = false)
                        highWater.set(0)
                        updateState(UpdateDownloadUiState.Idle)
                        clearPrefs()
                        clearAllUpdateNotifications()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                        return@onFailure
                    }
                    if (pauseRequested.get() || throwable is PausedException) {
                        finishPaused(version)
                        return@onFailure
                    }
                    // Job cancellation not caused by the user's cancel, such as from onDestroy.
                    // Bytes on disk are kept as a paused download, otherwise the state returns to
                    // Idle.
                    if (throwable is CancellationException) {
                        if (diskBytes() > 0L) finishPaused(version) else {
                            updateState(UpdateDownloadUiState.Idle)
                            clearAllUpdateNotifications()
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                        return@onFailure
                    }

                    // Progress for the message is taken from the bytes on disk and the stored
                    // total, not from the failed attempt's counters.
                    val disk = diskBytes()
                    val tot = prefs.getLong(KEY_TOTAL, -1L)
                    val pct = monotonicPercent(disk, tot)
                    val msg = humanizeError(throwable)
                    Log.e("ApkUpdateService", "Download failed at $pct% ($disk/$tot): $msg", throwable)

                    val canResume = disk > 102400L // ~100KB: полезно продолжить
                    // Example: 200000 bytes on disk gives Paused plus a resumable error
                    // notification. 50000 bytes gives Error with a resume action, and 0 bytes
                    // gives Error without one.
                    if (canResume) {
                        updateState(UpdateDownloadUiState.Paused(pct, version, disk, tot))
                        notifyError("$msg · можно продолжить с $pct%", resumable = true)
                    } else {
                        updateState(UpdateDownloadUiState.Error(msg))
                        notifyError(msg, resumable = disk > 0L)
                    }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
        }

        return START_STICKY
    }

    /**
     * The file and prefs are kept so resume can send a Range request. Detaching leaves the paused
     * notification visible after the service stops.
     */
    private fun finishPaused(version: String) {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val disk = diskBytes()
        val total = prefs.getLong(KEY_TOTAL, -1L)
        val percent = monotonicPercent(disk, total)
        updateState(UpdateDownloadUiState.Paused(percent, version, disk, total))
        notifyPaused(version, percent)
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    /**
     * Makes at most MAX_ATTEMPTS calls to download. The flags are checked before each call, and
     * control exceptions are rethrown at once. Integrity failures discard the file, total and
     * watermark but keep URL, version and expected size and hash, and only one such re-download is
     * allowed; a second one rethrows. Other failures retry when isRetryable allows, after 1.5, 3,
     * 6, 12 and 12 seconds.
     */
    private suspend fun downloadWithRetries(apkUrl: String, version: String): File {
        var lastError: Throwable? = null
        var integrityRetries = 0
        val maxIntegrityRetries = 1
        for (attempt in 0 until MAX_ATTEMPTS) {
            if (cancelRequested.get()) throw CancelledException()
            if (pauseRequested.get()) throw PausedException()
            try {
                return download(apkUrl, version)
            } catch (c: CancellationException) {
                throw c
            } catch (p: PausedException) {
                throw p
            } catch (c: CancelledException) {
                throw c
            } catch (t: IntegrityException) {
                lastError = t
                integrityRetries += 1
                clearPartial(keepMeta = true)
                highWater.set(0)
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .remove(KEY_TOTAL)
                    .remove(KEY_WATERMARK)
                    .apply()
                Log.w(
                    "ApkUpdateService",
                    "Integrity mismatch — auto re-download (${integrityRetries}/$maxIntegrityRetries): ${t.message}"
                )
                // Progress is shown as 0 with an unknown total because the next attempt restarts
                // from an empty file.
                updateState(UpdateDownloadUiState.Downloading(0, version, 0L, -1L))
                if (integrityRetries > maxIntegrityRetries) {
                    throw t
                }
                delay(700L)
            } catch (t: Exception) {
                lastError = t
                val retry = isRetryable(t)
                val disk = diskBytes()
                Log.w(
                    "ApkUpdateService",
                    "Download attempt ${attempt + 1}/$MAX_ATTEMPTS failed (disk=$disk): ${t.message}",
                    t
                )
                publishProgress(version, force = true)
                // The last index is MAX_ATTEMPTS - 1, so a failure on the sixth attempt is thrown
                // instead of waiting.
                if (!retry || attempt == MAX_ATTEMPTS - 1) throw t
                delay((1500L * (1L shl attempt)).coerceAtMost(12_000L))
            }
        }
        // Reached when the final attempt ends in the first integrity failure, which continues the
        // loop instead of throwing.
        throw lastError ?: IOException("Ошибка загрузки")
    }

    private fun download(apkUrl: String, version: String): File {
        // Runs one attempt and returns the verified file or throws. A null from resolveMediaUrl
        // aborts with IllegalStateException.
        val fullUrl = resolveMediaUrl(apkUrl) ?: error("Некорректный URL обновления")
        val outFile = outFile()
        outFile.parentFile?.mkdirs()

        var startByte = if (outFile.exists()) outFile.length() else 0L
        val savedPrefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val knownSize = lastExpectedSize ?: savedPrefs.getLong(KEY_EXPECTED_SIZE, -1L).takeIf { it > 0L }
        // A file that already has exactly the known size and passes full validation is returned
        // with no network request.
        if (knownSize != null && startByte == knownSize &&
            ApkIntegrity.validate(outFile, knownSize, lastExpectedSha ?: savedPrefs.getString(KEY_EXPECTED_SHA, null), true).ok
        ) {
            highWater.set(100)
            emitDownloading(version, startByte, startByte, 100)
            return outFile
        }
        val resumed = startByte > 0L

        // Identity encoding keeps body bytes equal to file bytes, so Range offsets match the file
        // length.
        val requestBuilder = Request.Builder()
            .url(fullUrl)
            .get()
            .header("Accept-Encoding", "identity")
            .header("Connection", "close")
            .header("Cache-Control", "no-cache")
        if (startByte > 0L) requestBuilder.header("Range", "bytes=$startByte-")

        client.newCall(requestBuilder.build()).execute().use { response ->
            if (cancelRequested.get()) throw CancelledException()
            // isSuccessful already covers 206. Any non-2xx becomes an IllegalStateException whose
            // "HTTP nnn" text feeds isRetryable and humanizeError.
            if (!response.isSuccessful && response.code != 206) {
                error("Ошибка загрузки: HTTP ${response.code}")
            }
            val body = response.body ?: error("Пустой ответ сервера")
            val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
            var appendMode = response.code == 206

            if (startByte > 0L && response.code == 206) {
                // Parses the start offset. For example, "bytes 1000-1999/5000" gives 1000. An
                // earlier start truncates the file to that offset and appends. A later start would
                // leave a gap, so the attempt fails.
                val rangeStart = response.header("Content-Range")
                    ?.substringAfter("bytes ", "")
                    ?.substringBefore('-')
                    ?.trim()
                    ?.toLongOrNull()
                if (rangeStart != null && rangeStart != startByte) {
                    Log.w("ApkUpdateService", "Content-Range start=$rangeStart != disk=$startByte")
                    if (rangeStart < startByte) {
                        RandomAccessFile(outFile, "rw").use { it.setLength(rangeStart) }
                        startByte = rangeStart
                        appendMode = true
                    } else {
                        body.close()
                        error("Несовпадение Range (сервер $rangeStart, файл $startByte)")
                    }
                }
            }

            // Сервер вернул полный файл на Range-запрос — удаляем частичный файл и прерываем попытку.
            if (startByte > 0L && response.code == 200) {
                Log.w(
                    "ApkUpdateService",
                    "HTTP 200 with partial disk=$startByte — restarting from 0"
                )
                // After deleting the file, an IOException is thrown; isRetryable accepts it, and
                // the next attempt sends no Range header and starts from 0.
                body.close()
                outFile.delete()
                prefs.edit().remove(KEY_TOTAL).remove(KEY_WATERMARK).apply()
                highWater.set(0)
                throw IOException("Сервер не поддерживает докачку — начинаем заново")
            }

            // A 200 on a fresh request overwrites any leftover file from offset 0.
            if (response.code == 200) {
                if (outFile.exists()) outFile.delete()
                startByte = 0L
                appendMode = false
            }

            val contentLength = body.contentLength()
            // Total is the full file size, not the body length, so progress on a resumed transfer
            // counts bytes already on disk.
            val total = resolveTotal(
                code = response.code,
                contentRangeHeader = response.header("Content-Range"),
                contentLength = contentLength,
                resumeBytes = startByte,
                skipBytes = 0L
            )

            // The total is stored for peekProgress, finishPaused and later resumed attempts.
            if (total > 0L) prefs.edit().putLong(KEY_TOTAL, total).apply()

            var downloaded = startByte
            var percent = monotonicPercent(downloaded, total)
            emitDownloading(version, downloaded, total, percent)
            nm().notify(
                NOTIFICATION_ID,
                buildProgressNotification(
                    version = version,
                    progress = percent,
                    indeterminate = total <= 0L && downloaded <= 0L,
                    paused = false
                )
            )

            RandomAccessFile(outFile, "rw").use { raf ->
                if (appendMode) raf.seek(downloaded) else {
                    raf.setLength(0L)
                    downloaded = 0L
                }
                var lastSync = downloaded

                // The flags are polled before every read, so pause or cancel takes effect after at
                // most one buffer or one blocking read.
                body.byteStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    var lastNotified = -1
                    while (true) {
                        if (cancelRequested.get()) throw CancelledException()
                        if (pauseRequested.get()) throw PausedException()

                        val read = input.read(buffer)
                        if (read < 0) break

                        raf.write(buffer, 0, read)
                        downloaded += read

                        val diskLen = raf.filePointer
                        // Notifications and state are pushed only when the percent changes, so
                        // about one hundred updates per download instead of one per 32 KiB buffer.
                        val reported = maxOf(diskLen, downloaded)
                        percent = monotonicPercent(reported, total)

                        if (percent != lastNotified) {
                            lastNotified = percent
                            emitDownloading(version, reported, total, percent)
                            nm().notify(
                                NOTIFICATION_ID,
                                buildProgressNotification(
                                    version, lastNotified, total <= 0L, false
                                )
                            )
                        }
                        if (reported - lastSync >= SYNC_EVERY_BYTES) {
                            runCatching { raf.fd.sync() }
                            lastSync = reported
                        }
                    }
                }
                // A final sync makes the whole file durable before its length is checked.
                runCatching { raf.fd.sync() }
            }

            // Post-download checks run in order: minimum size, expected size, HTTP total, then
            // full validation. Most failures delete the file and throw IntegrityException for a
            // fresh download.
            val finalSize = outFile.length()
            if (finalSize < 102400L) {
                outFile.delete()
                highWater.set(0)
                throw IntegrityException("Файл обновления слишком маленький")
            }

            val expectedBytes = lastExpectedSize
                ?: prefs.getLong(KEY_EXPECTED_SIZE, -1L).takeIf { it > 0L }

            Log.i(
                "ApkUpdateService",
                "APK download complete: size=$finalSize expectedSize=$expectedBytes httpTotal=$total resumed=$resumed"
            )

            if (expectedBytes != null && finalSize != expectedBytes) {
                outFile.delete()
                highWater.set(0)
                throw IntegrityException("Размер APK не совпал ($finalSize / $expectedBytes)")
            }
            // A short file is kept for resuming and reported as IllegalStateException, which goes
            // through isRetryable's marker list instead of the integrity path.
            if (total > 0L && finalSize < total) {
                error("Загрузка неполная ($finalSize / $total)")
            }
            if (total > 0L && finalSize > total) {
                outFile.delete()
                highWater.set(0)
                throw IntegrityException("Файл обновления повреждён (лишние данные)")
            }

            val wantSha = lastExpectedSha
                ?: prefs.getString(KEY_EXPECTED_SHA, null)

            // When the expected size is unknown, the HTTP total is passed as the size to verify.
            val integrity = ApkIntegrity.validate(
                outFile,
                expectedBytes ?: total.takeIf { it > 0L },
                wantSha,
                true
            )

            if (integrity.ok) {
                Log.i(
                    "ApkUpdateService",
                    "Integrity OK sha=${integrity.actualSha256 ?: "(skipped)"} size=$finalSize"
                )
            } else {
                Log.e(
                    "ApkUpdateService",
                    "Integrity failed: ${integrity.error} gotSha=${integrity.actualSha256} wantSha=${ApkIntegrity.normalizeSha(wantSha)} size=${finalSize} resumed=$resumed"
                )
                outFile.delete()
                highWater.set(0)
                throw IntegrityException(
                    integrity.error ?: "Файл обновления повреждён"
                )
            }

            // 100 is set explicitly because monotonicPercent reaches it only when downloaded
            // equals total.
            percent = 100
            highWater.set(percent)
            emitDownloading(version, finalSize, finalSize, percent)
            return outFile
        }
    }

    private fun resolveTotal(
        code: Int,
        contentRangeHeader: String?,
        contentLength: Long,
        resumeBytes: Long,
        skipBytes: Long
    ): Long {
        if (code == 206) {
            val fromHeader = contentRangeHeader?.substringAfter('/')?.toLongOrNull()
            if (fromHeader != null && fromHeader > 0L) return fromHeader
            if (contentLength > 0L) return resumeBytes + contentLength
        }
        if (contentLength > 0L) {
            var length = contentLength
            // Длина тела равна пропущенным байтам — берём сохранённый total, если он есть.
            if (skipBytes > 0L && length == skipBytes) {
                val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
                val stored = prefs.getLong(KEY_TOTAL, -1L)
                if (stored > 0L) length = stored
            }
            return length
        }
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        return prefs.getLong(KEY_TOTAL, -1L)
    }

    /**
     * The watermark saved is highWater rather than the percent argument, so the persisted value
     * keeps monotonicPercent's guarantees.
     */
    private fun emitDownloading(version: String, downloaded: Long, total: Long, percent: Int) {
        updateState(UpdateDownloadUiState.Downloading(percent, version, downloaded, total))
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putInt(KEY_WATERMARK, highWater.get())
            .apply()
    }

    /**
     * With force the state and notification are always refreshed, even at 0%; without it only
     * progress above 0 is published.
     */
    private fun publishProgress(version: String, force: Boolean = false) {
        val disk = diskBytes()
        val total = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(KEY_TOTAL, -1L)
        val percent = monotonicPercent(disk, total)
        if (force || percent > 0) {
            emitDownloading(version, disk, total, percent)
            nm().notify(
                NOTIFICATION_ID,
                buildProgressNotification(version, percent, indeterminate = total <= 0L && disk <= 0L, paused = false)
            )
        }
    }

    /**
     * One fixed path for every version; peekProgress rebuilds the same path, so both must change
     * together.
     */
    private fun outFile(): File {
        val dir = File(filesDir, "updates").apply { mkdirs() }
        return File(dir, "qchat-update.apk")
    }

    private fun diskBytes(): Long = outFile().let { if (it.exists()) it.length() else 0L }

    /**
     * keepMeta keeps the stored total and watermark; without it both are removed with the file.
     */
    private fun clearPartial(keepMeta: Boolean) {
        outFile().delete()
        if (!keepMeta) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(KEY_TOTAL)
                .remove(KEY_WATERMARK)
                .apply()
        }
    }

    /**
     * Clears every key, including URL and expected values, and blanks the companion mirrors, so a
     * later resume() without arguments has nothing to fall back on.
     */
    private fun clearPrefs() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply()
        lastUrl = ""
        lastVersion = ""
        lastExpectedSize = null
        lastExpectedSha = null
    }

    private fun clearAllUpdateNotifications() {
        nm().cancel(NOTIFICATION_ID)
        nm().cancel(READY_NOTIFICATION_ID)
        nm().cancel(ERROR_NOTIFICATION_ID)
    }

    /**
     * From Android Q on, the foreground type is passed explicitly as data sync.
     */
    private fun startAsForeground(version: String, progress: Int, indeterminate: Boolean) {
        val notification = buildProgressNotification(version, progress, indeterminate, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Creating a channel that already exists does not duplicate it, so this runs before every
     * foreground start.
     */
    private fun ensureChannel() {
        nm().createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Обновления Qchat", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Загрузка новой версии приложения"
                setShowBadge(false)
            }
        )
    }

    /**
     * Request codes keep the PendingIntents apart: 0 opens the app, 1 cancels, 2 installs and 4
     * resumes from the error notification. Pause and resume share code 3, so FLAG_UPDATE_CURRENT
     * swaps one for the other. The resume intent carries only URL and version; size and hash come
     * back from prefs in onStartCommand.
     */
    private fun buildProgressNotification(
        version: String,
        progress: Int,
        indeterminate: Boolean,
        paused: Boolean
    ): Notification {
        // The activity is addressed by class name inside this package.
        val open = PendingIntent.getActivity(
            this, 0, Intent().setClassName(this, "com.wellalix.app.MainActivity"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val toggle: PendingIntent = if (paused) {
            PendingIntent.getService(
                this,
                3,
                Intent(this, ApkUpdateService::class.java)
                    .setAction(ACTION_RESUME)
                    .putExtra(EXTRA_URL, lastUrl)
                    .putExtra(EXTRA_VERSION, lastVersion),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getService(
                this,
                3,
                Intent(this, ApkUpdateService::class.java).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val cancel = PendingIntent.getService(
            this,
            1,
            Intent(this, ApkUpdateService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A progress notification cannot be swiped away while downloading; a paused one can.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qchat)
            .setContentTitle(
                if (paused) "Пауза · Qchat v$version" else "Скачивание Qchat v$version"
            )
            .setContentText(if (indeterminate) "Загрузка…" else "$progress%")
            .setProgress(100, progress.coerceIn(0, 100), indeterminate)
            .setOngoing(!paused)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, if (paused) "Продолжить" else "Пауза", toggle)
            .addAction(0, "Отмена", cancel)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    /**
     * A pause replaces any error notification with the paused progress notification.
     */
    private fun notifyPaused(version: String, progress: Int) {
        nm().cancel(ERROR_NOTIFICATION_ID)
        nm().notify(NOTIFICATION_ID, buildProgressNotification(version, progress, false, true))
    }

    /**
     * Foreground and every update notification are removed first, then a ready notification is
     * posted whose tap routes back here with ACTION_INSTALL. The installer is then opened at once,
     * and a failure only leaves the notification as the way to install.
     */
    private fun notifyReady(file: File, version: String) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        clearAllUpdateNotifications()
        val install = PendingIntent.getService(
            this, 2,
            Intent(this, ApkUpdateService::class.java)
                .setAction(ACTION_INSTALL)
                .putExtra(EXTRA_APK_PATH, file.absolutePath),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qchat)
            .setContentTitle("Qchat v$version готов")
            .setContentText("Установщик открывается · нажмите, если не появился")
            .setAutoCancel(true)
            .setContentIntent(install)
            .addAction(0, "Установить", install)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        nm().notify(READY_NOTIFICATION_ID, notification)
        val result = AppUpdateInstaller.install(this, file)
        if (!result.ok) {
            Log.w("ApkUpdateService", "Auto-install deferred to notification tap: ${result.error}")
        }
    }

    /**
     * Any ready notification is removed so the two outcomes never show together. The resume action
     * and tap target are attached only when resumable.
     */
    private fun notifyError(message: String, resumable: Boolean) {
        nm().cancel(READY_NOTIFICATION_ID)
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_qchat)
            .setContentTitle("Загрузка прервалась")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
        if (resumable) {
            val resume = PendingIntent.getService(
                this, 4,
                Intent(this, ApkUpdateService::class.java)
                    .setAction(ACTION_RESUME)
                    .putExtra(EXTRA_URL, lastUrl)
                    .putExtra(EXTRA_VERSION, lastVersion),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            b.addAction(0, "Продолжить", resume)
            b.setContentIntent(resume)
        }
        nm().notify(ERROR_NOTIFICATION_ID, b.build())
    }

    private fun nm() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Cancelling the job surfaces as CancellationException only at suspension points such as the
     * retry delay; the blocking read loop watches the atomic flags instead.
     */
    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }
}
