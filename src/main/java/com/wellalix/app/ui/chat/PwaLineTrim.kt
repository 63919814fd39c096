package com.wellalix.app.ui.chat

/** Канарейка PWA: обрезка пробелов в строке. */
internal val pwaLineTrim: (String) -> String = { it.trim() }
