package com.wellalix.app.ui.chat

/** Канарейка APK: непустая строка. */
internal val apkLineNonEmpty: (String) -> Boolean = { it.isNotEmpty() }
