package com.wellalix.app.call

import android.content.Context

/** Thin wrapper that delegates the incoming ringtone to [CallSounds]. */
@Deprecated("Use CallSounds", ReplaceWith("CallSounds(context)"))
class CallRingtone(context: Context) {

    /**
     * Each CallRingtone creates its own CallSounds for the given context.
     */
    private val sounds = CallSounds(context)

    fun start(): Boolean = sounds.startIncomingRingtone()

    fun stop() = sounds.stopIncoming()
}
