/*
 * Lifecycle stages a media transfer's status can take.
 */
package com.wellalix.app.media

enum class MediaTransferStatus {
    Idle,
    Queued,
    Downloading,
    Paused,
    Completed,
    Error,
    Cancelled,
}
