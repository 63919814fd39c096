/*
 * A click handler that empties the avatar frame and name plate, marks cosmetics as touched, clears
 * error and saved, then passes every profile field to flushCosmetics. It holds the same
 * MutableState objects the screen uses, so the writes show up in the UI and in the flush call.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel

// Снимает рамку аватара и плашку ника и сразу сохраняет косметику.
internal class ProfileResetCosmetics(
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val cosmeticsTouched: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>,
    private val authViewModel: AuthViewModel,
    private val saving: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val phone: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val statusEmojiUrl: MutableState<String>,
    private val nameColor: MutableState<String>,
    private val profileLayout: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    /**
     * The clears happen before flushCosmetics is called, so the avatarFrame and namePlate states
     * it receives already hold empty strings. saved is set to false first, and any later change to
     * it is left to flushCosmetics.
     */
    override fun invoke(): Unit { avatarFrame.value = ""; namePlate.value = ""; cosmeticsTouched.value = true; error.value = ""; saved.value = false; flushCosmetics(authViewModel, cosmeticsTouched, saving, error, displayName, username, bio, statusText, phone, avatarUrl, statusEmojiUrl, nameColor, avatarFrame, namePlate, profileLayout, context, saved) }
}
