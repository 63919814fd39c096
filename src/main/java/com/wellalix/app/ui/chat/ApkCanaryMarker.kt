package com.wellalix.app.ui.chat

/** Канарейка APK: строка-маркер канарейки. */
internal val apkCanaryMarker: (String) -> Boolean =
            { it.startsWith("🧪") || it.startsWith("Скачать:") || it.startsWith("#apk_canary") }
