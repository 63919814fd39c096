/*
 * Shows a long toast with the error message cut to 120 characters, or a fixed fallback when there
 * is no message.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.widget.Toast

private class UploadErrorToast(
    private val context: Context,
    private val err: Throwable,
) {
    fun show() {
        val s = err.message?.take(120) ?: "Не удалось загрузить"
        Toast.makeText(context, s, Toast.LENGTH_LONG).show()
    }
}
