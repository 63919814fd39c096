/*
 * A callback that takes a swatch id, stores it as nameColor, marks cosmetics as touched, clears
 * error and saved, then calls flushCosmetics with all profile fields. The id arrives as an
 * argument, so one instance can serve every swatch.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel

// Выбор образца цвета ника: сразу сбрасывает статус и сохраняет косметику.
internal class ProfileSwatchSelected(
    private val nameColor: MutableState<String>,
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
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val profileLayout: MutableState<String>,
    private val context: Context,
) : (String) -> Unit {
    /**
     * nameColor is written before flushCosmetics runs, so the nameColor state it receives already
     * holds the chosen swatch id. The argument order matches ProfileResetCosmetics, with nameColor
     * placed before avatarFrame and namePlate.
     */
    override fun invoke(swatchId: String): Unit { nameColor.value = swatchId; cosmeticsTouched.value = true; error.value = ""; saved.value = false; flushCosmetics(authViewModel, cosmeticsTouched, saving, error, displayName, username, bio, statusText, phone, avatarUrl, statusEmojiUrl, nameColor, avatarFrame, namePlate, profileLayout, context, saved) }
}
