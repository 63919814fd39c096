/*
 * Groups a detected MIME type, file extension and media kind.
 */
package com.wellalix.app.media

internal data class Sniffed(val mime: String, val ext: String, val kind: MediaKind)
