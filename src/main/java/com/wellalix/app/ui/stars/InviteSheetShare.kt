/*
 * Opens the system share sheet for a plain-text ACTION_SEND with a fixed subject and a text line
 * followed by the current invite link.
 */
package com.wellalix.app.ui.stars

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

internal class InviteSheetShare(
    private val context: Context,
    private val link: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                                            val send = Intent(Intent.ACTION_SEND).apply {
                                                type = "text/plain"
                                                putExtra(Intent.EXTRA_SUBJECT, "Qchat")
                                                putExtra(Intent.EXTRA_TEXT, "Присоединяйся ко мне в Qchat\n${link.value}")
                                            }
                                            // Wrapping the intent in createChooser makes the
                                            // system show the app picker each time instead of
                                            // using a remembered default.
                                            context.startActivity(Intent.createChooser(send, "Поделиться ссылкой"))
    }
}
