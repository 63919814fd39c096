/*
 * Buys a style pack's frame in a coroutine on the given scope and copies the result into shared
 * Compose state. buyingFrame stays true while the request runs, which the buy label reads to show
 * its ellipsis. After a successful purchase it refreshes the owned ids and balance, applies the
 * pack's frame and plate, and passes the whole profile state to flushCosmetics. It then clears the
 * pending pack. A refused or failed purchase ends with an error message instead.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.CosmeticShopBuyRequest
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.theme.ProfileStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Buys the pack's frame, applies the pack to the profile and saves the cosmetics. */
internal class BuyFrameAction(
    private val pack: ProfileStyle.StylePack,
    private val scope: CoroutineScope,
    private val buyingFrame: MutableState<Boolean>,
    private val showcaseEditorViewModel: ProfileShowcaseEditorViewModel,
    private val error: MutableState<String>,
    private val discordOwned: MutableState<Set<String>>,
    private val discordBalance: MutableState<Int>,
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val cosmeticsTouched: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val authViewModel: com.wellalix.app.ui.auth.AuthViewModel,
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
    private val context: android.content.Context,
    private val pendingBuyPack: MutableState<ProfileStyle.StylePack?>,
) : () -> Unit {

    /**
     * Returns as soon as the coroutine is launched, so callers see the state changes later.
     */
    override fun invoke() {
        scope.launch {
            buyingFrame.value = true
            // runCatching turns any exception from the call into a failed Result, which is handled
            // at the exceptionOrNull step instead of escaping the coroutine.
            val buy = runCatching {
                showcaseEditorViewModel.api.buyCosmeticFrame(
                    com.wellalix.app.data.model.CosmeticShopBuyRequest(pack.frameId),
                )
            }
            if (buy.isSuccess) {
                val res = buy.getOrThrow()
                // A reply with ok false is a refusal rather than an exception. It shows the
                // server's text, or a fixed fallback when that is null, and leaves the pending
                // pack set.
                if (!res.ok) {
                    error.value = res.error ?: "Не удалось купить"
                    buyingFrame.value = false
                } else {
                    val ownedList = res.owned
                    // Each owned id is stored trimmed and lowercased, so " Gold " and "gold"
                    // collapse into one entry.
                    discordOwned.value = ownedList.map { id -> id.trim().lowercase() }.toSet()
                    // A null balance keeps the previous value.
                    res.balance?.let { discordBalance.value = it }
                    // An empty pack id clears both the frame and the plate.
                    if (pack.id.isEmpty()) {
                        avatarFrame.value = ""
                        namePlate.value = ""
                    } else if (!pack.paid && (pack.frameId.isBlank() || pack.plateId.isNotEmpty())) {
                        // Reached for unpaid packs whose frame is blank or that carry a plate. An
                        // empty frame with a non-blank plate sets only the plate; otherwise frame
                        // "f" with plate "p" sets both.
                        if (pack.frameId.isEmpty() && pack.plateId.isNotBlank()) {
                            namePlate.value = pack.plateId
                        } else {
                            avatarFrame.value = pack.frameId
                            namePlate.value = pack.plateId
                        }
                    } else {
                        // Paid packs, and unpaid packs with a frame but no plate, change only the
                        // frame, even if the pack has a plate.
                        avatarFrame.value = pack.frameId
                    }
                    // These flags are set before flushCosmetics receives them.
                    cosmeticsTouched.value = true
                    error.value = ""
                    saved.value = false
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
                    )
                    // Cleared only after a successful purchase.
                    pendingBuyPack.value = null
                }
            }
            // Only a thrown exception reaches here; ApiErrors.message turns it into the shown
            // text.
            buy.exceptionOrNull()?.let { error.value = ApiErrors.message(it) }
            // Reset on every path that reaches this point, successful or not.
            buyingFrame.value = false
        }
    }
}
