/*
 * Writes the export text to out as UTF-8, replacing any existing content.
 */
package com.wellalix.app.ui.chat

import java.io.File

internal suspend fun writeExportFile(
    out: File,
    export: String,
) {
    out.writeText(export, Charsets.UTF_8)
}
