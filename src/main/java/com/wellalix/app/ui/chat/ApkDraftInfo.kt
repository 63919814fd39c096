/*
 * Immutable state of an APK draft; progress starts at zero with an empty label.
 */
package com.wellalix.app.ui.chat

data class ApkDraftInfo(
    val versionName: String,
    val versionCode: Int,
    val status: String,
    val changelog: String,
    val progress: Int = 0,
    val progressLabel: String = ""
)
