package com.wellalix.app.ui.components

/**
 * Span set over a custom-emoji token in the composer, naming the emoji its image span shows, so
 * a later pass can tell a bound token from one that still needs its image.
 */
internal class CeSpanMarker(val pack: String, val name: String)
