package com.wellalix.app.call

/** Where call audio plays: the earpiece (or wired headset), the speaker, or a Bluetooth headset. */
enum class CallAudioRoute { EARPIECE, SPEAKER, BLUETOOTH }
