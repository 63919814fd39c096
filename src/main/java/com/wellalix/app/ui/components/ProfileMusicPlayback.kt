package com.wellalix.app.ui.components

import androidx.media3.exoplayer.ExoPlayer

/** Ставит на паузу предыдущий плеер при включении нового (один трек за раз). */
internal object ProfileMusicPlayback {
    var activePlayer: ExoPlayer? = null

    fun stopOther(except: ExoPlayer?) {
        activePlayer?.let { current ->
            if (current != except) {
                runCatching { current.pause() }
            }
        }
        // A null argument pauses the active player but leaves it registered as active.
        except?.let { activePlayer = it }
    }
}
