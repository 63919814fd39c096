/*
 * Copies the current invite link to the system clipboard as plain text labelled invite, then
 * confirms with a short toast, and is meant as a click callback.
 */
package com.wellalix.app.ui.stars

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class InviteSheetCopy(
    private val context: Context,
    private val link: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                            // link.value is read when the copy runs, so the
                                            // clipboard gets the latest link state.
                                            clipboard.setPrimaryClip(ClipData.newPlainText("invite", link.value))
                                            Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
    }
}
