/*
 * Detects crashes that happen soon after app start and decides whether the next launch should open
 * in Safe Mode. Two uncaught-exception handlers save the trace and post it to the backend. The
 * early one, installEarly, needs only a directory; the full one, install, needs a Context. Both
 * set an arm file for crashes that match no background marker, but only the full handler limits
 * this to startup crashes. markAppStart records the start time and version, and markHealthy clears
 * arm state after a good launch. shouldUseSafeMode combines the arm file, the pending flag and the
 * saved trace.
 */
package com.wellalix.app.util

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object CrashGuard {
    private const val PREFS = "qchat_crash_guard"
    private const val CRASH_FILE = "qchat_last_crash.txt"
    private const val ARM_FILE = "qchat_safe_arm"
    private const val KEY_LAST_CRASH = "last_crash_ms"
    private const val KEY_LAST_CRASH_TEXT = "last_crash_text"
    private const val KEY_LAST_START = "last_start_ms"
    private const val KEY_LAST_HEALTHY = "last_healthy_ms"
    private const val KEY_ARMED_VERSION = "armed_version"
    private const val KEY_PENDING_SAFE = "pending_safe_mode"
    private const val TAG = "CrashGuard"

    /** Окно после старта, в котором краш включает Safe Mode. */
    private const val STARTUP_WINDOW_MS = 12_000L

    /** Версия приложения — для отчёта о краше и сброса Safe Mode при смене версии. */
    @Volatile
    var appVersion: String = ""
        set(value) {
            // A blank value makes markAppStart skip version tracking entirely.
            field = value
        }

    /**
     * Once install sets this, the early handler still writes the crash file but no longer arms or
     * sends, leaving that to recordCrash.
     */
    @Volatile private var fullHandlerInstalled = false

    /** Ранний обработчик: пишет краш в файл, пока не установлен полный обработчик [install]. */
    fun installEarly(filesDir: File) {
        // Returning here stops a late call from wrapping the full handler.
        if (fullHandlerInstalled) return
        // The previous handler is chained so the platform's normal crash handling still runs after
        // the file is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // The early handler keeps up to 6000 stack characters; recordCrash keeps 4000.
                val text = buildCrashText(throwable, 6000)
                File(filesDir, CRASH_FILE).writeText(text)
                if (!fullHandlerInstalled && !isBenignBackgroundCrash(text)) {
                    File(filesDir, ARM_FILE).writeText("1")
                }
                // The send runs synchronously on the crashing thread.
                if (!fullHandlerInstalled) sendCrashToServer(text)
            }
            // This runs even when the block above failed, because runCatching absorbs those
            // errors.
            prev?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Builds the JSON by hand from crash text, version and device string. Every failure, network
     * errors included, is swallowed so the crash path itself never throws.
     */
    private fun sendCrashToServer(crashText: String) {
        try {
            val url = URL("${BackendUrl.base}/api/crash-report")
            val device = "${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
            val json = buildString {
                append("{")
                append("\"crash\":").append(escapeJson(crashText))
                append(",\"version\":").append(escapeJson(appVersion))
                append(",\"device\":").append(escapeJson(device))
                append("}")
            }.toByteArray(Charsets.UTF_8)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Content-Length", json.size.toString())
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }
            conn.outputStream.use { it.write(json) }
            // Reading the response code makes the request actually go out and waits for the reply
            // within the timeouts.
            conn.responseCode
            conn.disconnect()
        } catch (_: Throwable) {}
    }

    /**
     * Wraps the text in quotes and escapes backslash, quote, CR, LF and tab; for example a"b
     * becomes "a\"b".
     */
    private fun escapeJson(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    fun install(context: Context) {
        // Set before chaining, so the early handler, now reached as prev, only writes the crash
        // file.
        fullHandlerInstalled = true
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { recordCrash(context.applicationContext, throwable) }
            if (prev != null) {
                try {
                    prev.uncaughtException(thread, throwable)
                } catch (_: Throwable) {
                    // If the chained handler itself throws, the process is killed so it does not
                    // linger half-crashed.
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
        }
    }

    /** Отмечает старт приложения; сбрасывает arm после успешного запуска или при новой версии APK. */
    fun markAppStart(context: Context) {
        val prefs = prefs(context)
        val lastHealthy = prefs.getLong(KEY_LAST_HEALTHY, 0L)
        val lastCrash = prefs.getLong(KEY_LAST_CRASH, 0L)
        // После успешного запуска не путаем Safe Mode с прошлым крашем.
        if (lastHealthy > 0L && lastHealthy >= lastCrash) {
            clearArm(context)
            if (prefs.getBoolean(KEY_PENDING_SAFE, false)) {
                prefs.edit().putBoolean(KEY_PENDING_SAFE, false).apply()
            }
        }
        // Even when a crash is newer than the last healthy mark, the arm file is dropped unless
        // the pending flag was set.
        if (lastHealthy > 0L && !prefs.getBoolean(KEY_PENDING_SAFE, false)) {
            clearArm(context)
        }
        if (appVersion.isBlank()) {
            prefs.edit().putLong(KEY_LAST_START, System.currentTimeMillis()).apply()
            return
        }
        val armedVersion = prefs.getString(KEY_ARMED_VERSION, null)
        // The first run, where no version is stored yet, clears nothing; only a real version
        // change wipes the crash state.
        if (armedVersion != null && armedVersion != appVersion) {
            Log.i(TAG, "Clearing Safe Mode after version change $armedVersion -> $appVersion")
            clearCrash(context)
        }
        prefs.edit()
            .putString(KEY_ARMED_VERSION, appVersion)
            .putLong(KEY_LAST_START, System.currentTimeMillis())
            .apply()
    }

    /** Отмечает успешный запуск и снимает arm Safe Mode. */
    fun markHealthy(context: Context) {
        prefs(context).edit()
            .putLong(KEY_LAST_HEALTHY, System.currentTimeMillis())
            .putBoolean(KEY_PENDING_SAFE, false)
            .apply()
        clearArm(context)
    }

    /**
     * Checks run in order: theme or safe-screen traces wipe everything, and background-marker
     * traces clear pending and arm. Otherwise Safe Mode needs pending or arm plus a real trace.
     */
    fun shouldUseSafeMode(context: Context): Boolean {
        val trace = getLastCrashText(context).orEmpty()
        // Краш темы или самого защитного экрана не считаем поводом для Safe Mode.
        if (trace.contains("Theme.AppCompat") || trace.contains("SafeEntryActivity")) {
            clearCrash(context)
            return false
        }
        if (isBenignBackgroundCrash(trace)) {
            prefs(context).edit().putBoolean(KEY_PENDING_SAFE, false).apply()
            clearArm(context)
            return false
        }
        val prefs = prefs(context)
        val pending = prefs.getBoolean(KEY_PENDING_SAFE, false)
        val armed = File(context.filesDir, ARM_FILE).exists()
        if (!pending && !armed) return false
        // A blank trace or that exact placeholder text counts as no evidence, so the state is
        // cleared instead.
        if (trace.isNotBlank() && trace != "Нет данных о crash.") return true
        clearCrash(context)
        return false
    }

    fun getLastCrashText(context: Context): String? {
        val file = File(context.filesDir, CRASH_FILE)
        // The file is read first because the early handler writes only there. The preference copy
        // is the fallback once clearArm has deleted the file.
        if (file.exists()) {
            return runCatching { file.readText() }.getOrNull()
        }
        return prefs(context).getString(KEY_LAST_CRASH_TEXT, null)
    }

    fun clearCrash(context: Context) {
        clearArm(context)
        prefs(context).edit()
            .remove(KEY_LAST_CRASH)
            .remove(KEY_LAST_CRASH_TEXT)
            .putBoolean(KEY_PENDING_SAFE, false)
            .apply()
    }

    /**
     * Deletes the crash file as well as the arm file, so only the preference copy of the trace
     * survives.
     */
    private fun clearArm(context: Context) {
        runCatching { File(context.filesDir, CRASH_FILE).delete() }
        runCatching { File(context.filesDir, ARM_FILE).delete() }
    }

    private fun recordCrash(context: Context, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val trace = buildCrashText(throwable, 4000)
        val prefs = prefs(context)
        val startedAt = prefs.getLong(KEY_LAST_START, 0L)
        // Example: start at 10_000 and crash at 18_000 gives 8_000, inside 0..12_000, so it is a
        // startup crash. A negative difference from a clock change is not.
        val crashedOnStartup = startedAt > 0L && (now - startedAt) in 0L..STARTUP_WINDOW_MS
        val benign = isBenignBackgroundCrash(trace)
        // Вне окна старта или при фоновом краше сохраняем прежний флаг.
        val pending = when {
            // Outside the window, or for a background crash, the stored flag is kept rather than
            // reset.
            crashedOnStartup && !benign -> true
            else -> prefs.getBoolean(KEY_PENDING_SAFE, false)
        }
        prefs.edit()
            .putLong(KEY_LAST_CRASH, now)
            .putString(KEY_LAST_CRASH_TEXT, trace)
            .putBoolean(KEY_PENDING_SAFE, pending)
            .apply()
        runCatching { File(context.filesDir, CRASH_FILE).writeText(trace) }
        if (crashedOnStartup && !benign) {
            runCatching { File(context.filesDir, ARM_FILE).writeText("1") }
            Log.e(TAG, "Startup crash armed Safe Mode")
        }
        // The post runs on a new thread, because the crashing thread may be the main thread, where
        // Android forbids network calls. join waits for it before the previous handler runs.
        runCatching { Thread { sendCrashToServer(trace) }.apply { start() }.join() }
    }

    private fun buildCrashText(throwable: Throwable, maxStack: Int): String =
        buildString {
            // The header line comes first and stays untruncated; only the stack text after it is
            // cut to maxStack characters.
            append(throwable.javaClass.name).append(": ").append(throwable.message ?: "no-message").append('\n')
            append(Log.getStackTraceString(throwable).take(maxStack))
        }

    private fun isBenignBackgroundCrash(text: String): Boolean {
        // A blank trace is never treated as benign.
        if (text.isBlank()) return false
        val markers = listOf(
            "ApkUpdateService",
            "AppUpdateInstaller",
            "AppUpdateManager",
            "QchatWsService",
            "QchatFirebaseMessagingService",
            "UpdatesNotifyCatchup",
            "FileProvider",
            "qchat-update.apk",
            "Failed to find configured root",
            "packageinstaller",
        )
        // Any single marker anywhere in the text is enough.
        return markers.any { text.contains(it) }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
