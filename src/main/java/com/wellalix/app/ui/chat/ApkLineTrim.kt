package com.wellalix.app.ui.chat

/** Канарейка APK: обрезка пробелов в строке. */
internal val apkLineTrim: (String) -> String = { it.trim() }
