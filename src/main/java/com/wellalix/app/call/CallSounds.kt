/*
 * Plays the call alerts: a looping incoming ringtone with vibration, a repeating outgoing ringback
 * tone, and short busy and call-ended tones. Each start method first stops whatever else is
 * sounding and then reads notification prefs through loadPrefs. Those prefs come from an in-memory
 * cache that background threads fill from AppPreferences and that is shared across instances
 * through the companion. The incoming ringtone raises the ring volume and takes audio focus, and
 * stopIncomingOnly undoes both. The ringback loop and the delayed tone releases run on the
 * main-thread handler.
 */
package com.wellalix.app.call

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.NotificationPrefs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * In-call tones. Playback respects:
 * - [NotificationPrefs.soundCalls] and [NotificationPrefs.vibrationCalls]
 * - [NotificationPrefs.callRingtoneId] for the incoming ringtone
 * - System ringer mode (silent / vibrate) and Do Not Disturb
 *
 * Prefs are cached in memory so ringtone/stop are not blocked on DataStore.
 */
class CallSounds(private val context: Context) {

    /**
     * Runs the ringback loop, the delayed ToneGenerator releases and ringtone restarts after
     * errors.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var toneGen: ToneGenerator? = null
    private var incomingPlayer: MediaPlayer? = null
    private var ringbackRunnable: Runnable? = null
    private var ringbackActive = false
    private var vibrating = false
    /**
     * Holds the ring volume from before boostRingVolume raised it; -1 means nothing is saved and
     * there is nothing to restore.
     */
    private var savedRingVolume = -1
    /**
     * Pairs requestRingtoneFocus with abandonRingtoneFocus so focus is requested at most once and
     * abandoned only if it was requested.
     */
    private var ringtoneFocusRequested = false

    /**
     * Volatile because background threads write it while main-thread callers read it.
     */
    @Volatile
    private var cachedPrefs: NotificationPrefs = NotificationPrefs()

    companion object {
        private const val RINGBACK_ON_MS = 1_000
        // Each ringback cycle is a 1 s tone followed by 4 s of silence.
        private const val RINGBACK_CYCLE_MS = 5_000
        private const val BUSY_MS = 2_400
        private const val END_MS = 220
        private const val TONE_VOLUME = 80
        private const val TAG = "CallSounds"
        // Shared by all instances, so a new CallSounds can take prefs from here instead of reading
        // DataStore again.
        @Volatile
        private var sharedCachedPrefs: NotificationPrefs? = null

        // Lets other code push fresh prefs. Each instance copies them into cachedPrefs on its next
        // loadPrefs call.
        fun updateCachedPrefs(prefs: NotificationPrefs) {
            sharedCachedPrefs = prefs
        }
    }

    init {
        // Non-blocking warm: first ring may use defaults, later ones use cache.
        Thread {
            runCatching {
                // Blocks only this daemon thread, waiting for the first emission of the prefs
                // flow.
                val p = sharedCachedPrefs ?: runBlocking {
                    AppPreferences(context).notificationPrefs.first()
                }
                cachedPrefs = p
                sharedCachedPrefs = p
            }.onFailure { Log.w(TAG, "prefs warm failed: ${it.message}") }
        }.apply {
            name = "qchat-call-prefs"
            isDaemon = true
        }.start()
    }

    /**
     * Returns true if the player is playing or vibration was started, so the caller can tell
     * whether any alert is active. Stopping everything first keeps repeated calls from stacking
     * players or vibrations.
     */
    fun startIncomingRingtone(): Boolean {
        stopIncomingOnly()
        stopVibrate()
        stopRingbackInternal(releaseTone = true)

        val prefs = loadPrefs()
        val playSound = prefs.soundCalls && systemAllowsSound()
        val playVibrate = prefs.vibrationCalls && systemAllowsVibrate()
        var started = false

        if (playSound) {
            try {
                requestRingtoneFocus()
                boostRingVolume()
                val player = CallRingtones.openPlayer(context, prefs.callRingtoneId)
                if (player != null) {
                    // Loops by hand by seeking to zero on completion. The identity check ignores
                    // callbacks from a player that has since been replaced or stopped.
                    player.setOnCompletionListener { mp ->
                        if (incomingPlayer !== mp) return@setOnCompletionListener
                        try {
                            mp.seekTo(0)
                            mp.start()
                        } catch (e: Throwable) {
                            Log.w(TAG, "ringtone reloop failed: ${e.message}")
                            // If restarting in place fails, rebuilds the whole ringtone on the
                            // main thread, but only if this player is still the current one.
                            mainHandler.post {
                                if (incomingPlayer === mp) {
                                    startIncomingRingtone()
                                }
                            }
                        }
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener. Recovery tears down and rebuilds the player on the
                    // main thread.
                    player.setOnErrorListener { _, what, extra ->
                        Log.w(TAG, "ringtone error what=$what extra=$extra")
                        mainHandler.post {
                            if (incomingPlayer != null) {
                                stopIncomingOnly()
                                startIncomingRingtone()
                            }
                        }
                        true
                    }
                    player.start()
                }
                // If openPlayer returned null, the field stays null and started stays false, but
                // the volume boost and focus remain until stopIncomingOnly.
                incomingPlayer = player
                started = player?.isPlaying == true
            } catch (e: Exception) {
                Log.w(TAG, "incoming ringtone failed: ${e.message}")
                incomingPlayer = null
                restoreRingVolume()
                abandonRingtoneFocus()
            }
        }

        if (playVibrate) {
            startVibrate()
            started = started || vibrating
        }
        return started
    }

    /**
     * Keeps the existing ToneGenerator for reuse. Only the soundCalls pref gates it, not ringer
     * mode or Do Not Disturb.
     */
    fun startOutgoingRingback() {
        stopIncomingOnly()
        stopVibrate()
        stopRingbackInternal(releaseTone = false)

        val prefs = loadPrefs()
        if (!prefs.soundCalls) return

        ringbackActive = true
        ensureToneGen()
        // Reposts itself every RINGBACK_CYCLE_MS. The ringbackActive check stops a run that was
        // already dequeued when stopRingbackInternal removed the callbacks.
        val runnable = object : Runnable {
            override fun run() {
                if (!ringbackActive) return
                try {
                    if (toneGen == null) recreateToneGen()
                    toneGen?.startTone(ToneGenerator.TONE_SUP_RINGTONE, RINGBACK_ON_MS)
                } catch (e: Exception) {
                    Log.w(TAG, "ringback tone failed: ${e.message}")
                    // Retries once with a fresh generator and gives up silently for this cycle if
                    // that also fails.
                    recreateToneGen()
                    runCatching { toneGen?.startTone(ToneGenerator.TONE_SUP_RINGTONE, RINGBACK_ON_MS) }
                }
                mainHandler.postDelayed(this, RINGBACK_CYCLE_MS.toLong())
            }
        }
        ringbackRunnable = runnable
        mainHandler.post(runnable)
    }

    fun stopRingback() = stopRingbackInternal(releaseTone = true)

    fun stopIncoming() {
        stopIncomingOnly()
        stopVibrate()
    }

    /**
     * runCatching covers isPlaying throwing on a player in an invalid state. Vibration alone also
     * counts as playing.
     */
    fun isIncomingPlaying(): Boolean =
        runCatching { incomingPlayer?.isPlaying == true }.getOrDefault(false) || vibrating

    fun stopAll() {
        stopIncomingOnly()
        stopVibrate()
        stopRingbackInternal(releaseTone = true)
    }

    /**
     * Frees the generator 80 ms after the tone ends, 2400 + 80 = 2480 ms, so the tone is not cut
     * short.
     */
    fun playBusy() {
        stopRingbackInternal(releaseTone = false)
        stopIncomingOnly()
        stopVibrate()
        val prefs = loadPrefs()
        if (!prefs.soundCalls) return
        ensureToneGen()
        try {
            toneGen?.startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_MS)
        } catch (e: Exception) {
            Log.w(TAG, "busy tone failed: ${e.message}")
        }
        mainHandler.postDelayed({ releaseToneGen() }, (BUSY_MS + 80).toLong())
    }

    /**
     * Same pattern as playBusy: the acknowledgement tone lasts 220 ms and the release follows at
     * 300 ms.
     */
    fun playEnded() {
        stopRingbackInternal(releaseTone = false)
        stopIncomingOnly()
        stopVibrate()
        val prefs = loadPrefs()
        if (!prefs.soundCalls) return
        ensureToneGen()
        try {
            toneGen?.startTone(ToneGenerator.TONE_PROP_ACK, END_MS)
        } catch (e: Exception) {
            Log.w(TAG, "end tone failed: ${e.message}")
        }
        mainHandler.postDelayed({ releaseToneGen() }, (END_MS + 80).toLong())
    }

    /**
     * Off the main thread, blocks for a fresh read and falls back to the cache on failure. On the
     * main thread it never blocks, so the value returned may be one call stale.
     */
    private fun loadPrefs(): NotificationPrefs {
        // On the main thread, refresh in the background and return the cached value.
        sharedCachedPrefs?.let { cachedPrefs = it }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread {
                runCatching {
                    val p = runBlocking {
                        AppPreferences(context).notificationPrefs.first()
                    }
                    cachedPrefs = p
                    sharedCachedPrefs = p
                }
            }.apply {
                name = "qchat-call-prefs-refresh"
                isDaemon = true
            }.start()
            return cachedPrefs
        }
        return runCatching {
            val p = runBlocking {
                AppPreferences(context).notificationPrefs.first()
            }
            cachedPrefs = p
            sharedCachedPrefs = p
            p
        }.getOrElse { cachedPrefs }
    }

    /**
     * Only normal ringer mode allows sound. If AudioManager is unavailable, sound is allowed.
     */
    private fun systemAllowsSound(): Boolean {
        if (dndBlocksAlerts()) return false
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return true
        return when (audio.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> true
            AudioManager.RINGER_MODE_VIBRATE,
            AudioManager.RINGER_MODE_SILENT -> false
            else -> false
        }
    }

    /**
     * Only silent mode blocks vibration. Vibrate, normal and unknown modes allow it.
     */
    private fun systemAllowsVibrate(): Boolean {
        if (dndBlocksAlerts()) return false
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return true
        return when (audio.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> false
            AudioManager.RINGER_MODE_VIBRATE,
            AudioManager.RINGER_MODE_NORMAL -> true
            else -> true
        }
    }

    /**
     * Blocks alerts for the no-interruptions and alarms-only filters. Priority and
     * all-interruptions filters let calls through.
     */
    private fun dndBlocksAlerts(): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        return when (nm.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_NONE,
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> true
            else -> false
        }
    }

    /**
     * Listeners are cleared before stop and release so those calls cannot trigger the reloop or
     * error-restart paths.
     */
    private fun stopIncomingOnly() {
        runCatching {
            incomingPlayer?.setOnCompletionListener(null)
            incomingPlayer?.setOnErrorListener(null)
            incomingPlayer?.stop()
            incomingPlayer?.release()
        }
        incomingPlayer = null
        restoreRingVolume()
        abandonRingtoneFocus()
    }

    /**
     * Raises the ring stream to 92% of max, for example max 7 gives int(6.44) = 6, so a current
     * volume of 3 is saved and set to 6. Only the first boost saves, which keeps the user's
     * original level.
     */
    private fun boostRingVolume() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_RING).coerceAtLeast(1)
            val cur = audio.getStreamVolume(AudioManager.STREAM_RING)
            val target = (max * 0.92f).toInt().coerceAtLeast(1)
            if (cur < target) {
                if (savedRingVolume < 0) savedRingVolume = cur
                @Suppress("DEPRECATION")
                audio.setStreamVolume(AudioManager.STREAM_RING, target, 0)
            }
        }
    }

    /**
     * Resets the saved value before setting the volume, so a second call does nothing.
     */
    private fun restoreRingVolume() {
        val prev = savedRingVolume
        if (prev < 0) return
        savedRingVolume = -1
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            @Suppress("DEPRECATION")
            audio.setStreamVolume(AudioManager.STREAM_RING, prev.coerceAtLeast(0), 0)
        }
    }

    /**
     * Transient focus with ducking on the ring stream, requested without a listener.
     */
    private fun requestRingtoneFocus() {
        if (ringtoneFocusRequested) return
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(
                null,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            )
            ringtoneFocusRequested = true
        }
    }

    private fun abandonRingtoneFocus() {
        if (!ringtoneFocusRequested) return
        ringtoneFocusRequested = false
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            @Suppress("DEPRECATION")
            audio.abandonAudioFocus(null)
        }
    }

    /**
     * Clearing ringbackActive and removing the posted runnable both stop the loop. Release is
     * optional so callers can reuse the generator.
     */
    private fun stopRingbackInternal(releaseTone: Boolean) {
        ringbackActive = false
        ringbackRunnable?.let { mainHandler.removeCallbacks(it) }
        ringbackRunnable = null
        runCatching { toneGen?.stopTone() }
        if (releaseTone) releaseToneGen()
    }

    private fun ensureToneGen() {
        if (toneGen != null) return
        recreateToneGen()
    }

    /**
     * Tries the music stream first and then the voice-call stream. If both fail, toneGen stays
     * null and tone calls become no-ops.
     */
    private fun recreateToneGen() {
        releaseToneGen()
        try {
            toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME)
        } catch (e: Exception) {
            Log.w(TAG, "ToneGenerator init failed: ${e.message}")
            try {
                toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME)
            } catch (e1: Exception) {
                Log.w(TAG, "ToneGenerator fallback failed: ${e1.message}")
            }
        }
    }

    private fun releaseToneGen() {
        runCatching { toneGen?.release() }
        toneGen = null
    }

    /**
     * Pattern: no delay, 800 ms on, 400 ms off, 800 ms on, 400 ms off. Repeat index 0 loops the
     * whole 2.4 s pattern until cancel.
     */
    private fun startVibrate() {
        vibrating = true
        val vib = vibrator() ?: return
        vib.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 800, 400, 800, 400), 0),
        )
    }

    private fun stopVibrate() {
        if (!vibrating) return
        vibrating = false
        vibrator()?.cancel()
    }

    /**
     * Uses VibratorManager on API 31 and above, and the older vibrator service below that.
     */
    private fun vibrator(): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService("vibrator") as? Vibrator
        }
}
