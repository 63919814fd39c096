package com.wellalix.app.ui.chat

/** Канарейка PWA: непустая строка. */
internal val pwaLineNonEmpty: (String) -> Boolean = { it.isNotEmpty() }
