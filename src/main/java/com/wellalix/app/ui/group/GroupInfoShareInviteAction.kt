/*
 * Returns a handler that starts a plain-text send intent carrying the invite link, letting the
 * user pick a target app.
 */
package com.wellalix.app.ui.group

import android.content.Context
import android.content.Intent

fun GroupInfoShareInviteAction(context: Context, inviteLink: String): () -> Unit {
    return {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // The link is the whole shared text, with no subject or other extras.
            putExtra(Intent.EXTRA_TEXT, inviteLink)
        }
        context.startActivity(sendIntent)
    }
}
