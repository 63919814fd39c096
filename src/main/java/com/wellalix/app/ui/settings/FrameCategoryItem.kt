/*
 * Supplies the lazy-list item for one frame category. On composition it reads the current values
 * of the shared profile states and passes them as plain values to
 * `ProfileCosmeticsFrameCategorySection`. It also passes a `CosmeticPackSelectHandler` built on
 * the same `MutableState` objects. The section therefore only displays snapshots, while the
 * handler writes picks back into the shared state, which recomposes this item.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.theme.ProfileStyle

/** Один [ProfileStyle.CosmeticCategory] — секция каталога рамок. */
internal class FrameCategoryItem(
    private val cat: ProfileStyle.CosmeticCategory,
    private val cosmeticShopMode: MutableState<String>,
    private val displayName: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val nameColor: MutableState<String>,
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val discordOwned: MutableState<Set<String>>,
    private val discordBalance: MutableState<Int>,
    private val pendingBuyPack: MutableState<ProfileStyle.StylePack?>,
    private val cosmeticsTouched: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>,
    private val authViewModel: AuthViewModel,
    private val saving: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val phone: MutableState<String>,
    private val statusEmojiUrl: MutableState<String>,
    private val profileLayout: MutableState<String>,
    private val context: Context,
) {
    /**
     * The star balance is shown only in "star" mode: when `cosmeticShopMode` is "star` the section
     * gets `discordBalance`, and in any other mode it gets null. The current frame and plate ids
     * let the section tell which pack is active, and `ownedFrames` lets it tell which frames are
     * bought. A new handler object is built each time this lambda composes. It holds the state
     * objects themselves, not their values, so it always reads the latest ownership and fields
     * when invoked.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
                ProfileCosmeticsFrameCategorySection(
                    cat = cat,
                    cosmeticShopMode = cosmeticShopMode.value,
                    displayName = displayName.value,
                    avatarUrl = avatarUrl.value,
                    nameColor = nameColor.value,
                    currentFrameId = avatarFrame.value,
                    currentPlateId = namePlate.value,
                    ownedFrames = discordOwned.value,
                    starBalance =
                        if (cosmeticShopMode.value == "star") discordBalance.value else null,
                    onSelectPack =
                        CosmeticPackSelectHandler(
                            discordOwned = discordOwned,
                            pendingBuyPack = pendingBuyPack,
                            avatarFrame = avatarFrame,
                            namePlate = namePlate,
                            cosmeticsTouched = cosmeticsTouched,
                            error = error,
                            saved = saved,
                            authViewModel = authViewModel,
                            saving = saving,
                            displayName = displayName,
                            username = username,
                            bio = bio,
                            statusText = statusText,
                            phone = phone,
                            avatarUrl = avatarUrl,
                            statusEmojiUrl = statusEmojiUrl,
                            nameColor = nameColor,
                            profileLayout = profileLayout,
                            context = context,
                        ),
                )
    }
}
