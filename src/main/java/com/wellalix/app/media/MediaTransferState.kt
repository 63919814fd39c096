/*
 * One keyed transfer: its status, percent, byte counts, and optional local path and error text.
 */
package com.wellalix.app.media

data class MediaTransferState(
    val key: String,
    val status: MediaTransferStatus = MediaTransferStatus.Idle,
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localPath: String? = null,
    val errorMessage: String? = null,
    val fileName: String = "",
)
