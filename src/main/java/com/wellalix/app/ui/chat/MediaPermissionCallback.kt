package com.wellalix.app.ui.chat

/** Пустой колбэк результата запроса медиа-разрешений (без обработки). */
val MediaPermissionCallback: (Map<String, Boolean>) -> Unit = {}
