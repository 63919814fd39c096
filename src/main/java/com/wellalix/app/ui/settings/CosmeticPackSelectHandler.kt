/*
 * Decides what happens when the user picks a style pack, and acts as the `onSelectPack` callback
 * because the class itself is a `(StylePack) -> Unit` function. It writes straight into the
 * screen's shared `MutableState` objects. A paid frame the user does not own is only parked in
 * `pendingBuyPack`. Any other pick updates the frame and/or plate, marks cosmetics as touched,
 * resets `error` and `saved`, and hands every profile field to `flushCosmetics`.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.theme.ProfileStyle

internal class CosmeticPackSelectHandler(
    private val discordOwned: MutableState<Set<String>>,
    private val pendingBuyPack: MutableState<ProfileStyle.StylePack?>,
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
) : (ProfileStyle.StylePack) -> Unit {
    override fun invoke(pack: ProfileStyle.StylePack) {
            val fid = pack.frameId
            // Only a paid pack with a non-blank frame missing from `discordOwned` stops here; a
            // paid pack with a blank frame id falls through and is applied. For example, paid
            // frame "x" with owned set {} sets `pendingBuyPack` and changes nothing else.
            if (pack.paid && fid.isNotBlank() && fid !in discordOwned.value) {
                pendingBuyPack.value = pack
                return
            }
            fun applyPack() {
                // An empty pack id means "no styling", so both the frame and the plate are
                // cleared.
                if (pack.id.isEmpty()) {
                    avatarFrame.value = ""
                    namePlate.value = ""
                } else if (!pack.paid && (fid.isBlank() || pack.plateId.isNotEmpty())) {
                    if (fid.isEmpty() && pack.plateId.isNotBlank()) {
                        // Pack has plate but no frame — switch plate only, leave frame untouched
                        namePlate.value = pack.plateId
                    } else {
                        avatarFrame.value = fid
                        namePlate.value = pack.plateId
                    }
                } else {
                    // Set the frame only, leave the plate untouched
                    avatarFrame.value = fid
                }
                // The touched flag is set before the flush, and `saved` is reset, so the flush
                // runs against the new frame and plate values.
                cosmeticsTouched.value = true
                error.value = ""; saved.value = false; flushCosmetics(
                    authViewModel, cosmeticsTouched, saving, error,
                    displayName, username, bio, statusText, phone, avatarUrl, statusEmojiUrl,
                    nameColor, avatarFrame, namePlate, profileLayout, context, saved,
                )
            }
            // The local function runs at once, so every pick that gets past the purchase check is
            // applied and flushed in the same call.
            applyPack()
    }
}
