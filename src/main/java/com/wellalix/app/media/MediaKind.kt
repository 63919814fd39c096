/*
 * Coarse media categories for this module, with UNKNOWN for anything not classified.
 */
package com.wellalix.app.media

internal enum class MediaKind {
    IMAGE,
    VIDEO,
    AUDIO,
    UNKNOWN,
}
