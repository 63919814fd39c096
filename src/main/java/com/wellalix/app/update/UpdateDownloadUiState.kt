/*
 * Models an update download as one of five sealed states, so an exhaustive when must handle idle,
 * downloading, paused, ready with an APK path, and error.
 */
package com.wellalix.app.update

sealed class UpdateDownloadUiState {
    data object Idle : UpdateDownloadUiState()
    /**
     * Omitted byte counts default to 0 downloaded and -1 total; Paused uses the same defaults.
     */
    data class Downloading(
        val progress: Int,
        val version: String,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L
    ) : UpdateDownloadUiState()
    data class Paused(
        val progress: Int,
        val version: String,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = -1L
    ) : UpdateDownloadUiState()
    data class Ready(val apkPath: String, val version: String) : UpdateDownloadUiState()
    data class Error(val message: String) : UpdateDownloadUiState()
}
