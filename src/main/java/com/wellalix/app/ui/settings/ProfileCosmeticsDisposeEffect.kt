/*
 * Performs the settings screen's cleanup on leaving as a DisposableEffectResult, so dispose() runs
 * when the effect that returns this object leaves composition. It holds the same MutableState
 * objects the screen edits and checks cosmeticsTouched at dispose time. If that flag is set, it
 * passes the current profile state to flushCosmetics, then calls SwipeBackGate.release.
 */
package com.wellalix.app.ui.settings

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.components.SwipeBackGate

/**
 * Every field is held by reference, so dispose reads the values current when it runs, not the
 * values from when the object was built.
 */
class ProfileCosmeticsDisposeEffect(
    private val cosmeticsTouched: MutableState<Boolean>,
    private val authViewModel: AuthViewModel,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val displayName: MutableState<String>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val phone: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val statusEmojiUrl: MutableState<String>,
    private val nameColor: MutableState<String>,
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val profileLayout: MutableState<String>,
    private val context: Context,
    private val saved: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
            // Save pending cosmetic changes when leaving the screen.
            if (cosmeticsTouched.value) {
                // Runs only while cosmeticsTouched is still true at dispose time. The last
                // argument is always the literal false here.
                flushCosmetics(
                    authViewModel,
                    cosmeticsTouched,
                    saving,
                    error,
                    displayName,
                    username,
                    bio,
                    statusText,
                    phone,
                    avatarUrl,
                    statusEmojiUrl,
                    nameColor,
                    avatarFrame,
                    namePlate,
                    profileLayout,
                    context,
                    saved,
                    false,
                )
            }
            // Runs on every dispose, whether or not a flush happened above.
            SwipeBackGate.release()
        }
}
