package com.wellalix.app.ui.chat

/** Канарейка APK: строка о загрузке. */
internal val apkDownloadLine: (String) -> Boolean =
            { it.startsWith("✅") || it.startsWith("✖") || it.startsWith("Скачайте APK") }
