/*
 * Enumerates twenty fixed constants; reordering them changes each ordinal, and renaming changes
 * their name strings.
 */
package com.wellalix.app.ui.components

enum class AttachAction {
    Photo,
    Video,
    Audio,
    File,
    Poll,
    Gallery,
    Camera,
    VideoNote,
    VideoRecord,
    Schedule,
    Weather,
    Fx,
    Place,
    SpeechToText,
    QpayRequest,
    QpayCreateCheck,
    QpayChecks,
    QpayTransfer,
    QpayOpen,
    StarsGift,
}
