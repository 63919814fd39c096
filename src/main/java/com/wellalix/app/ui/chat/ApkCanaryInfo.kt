package com.wellalix.app.ui.chat

/**
 * Private to this file, so only code here can build or read it.
 */
private data class ApkCanaryInfo(
    val id: String,
    val versionName: String,
    val versionCode: Int,
    val changelog: String,
    val status: String,
    val apkUrl: String,
    val bannerUrl: String = ""
)
