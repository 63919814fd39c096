package com.wellalix.app.ui.settings

// Formats one byte as two lowercase hex digits for sha256Hex
internal val HexByteFormatter: (Byte) -> CharSequence = { b -> String.format("%02x", b) }
