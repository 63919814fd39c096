/*
 * Builds the rows of the profile cosmetics list as a function object applied to a LazyListScope.
 * Until contentReady is set it emits only a loading row. After that it emits a live preview, the
 * layout and theme cards, then a music picker, frame, color and plate pickers and shop categories,
 * each behind its own readiness flag, and finally an error row, a hint and optional bottom
 * padding. All rows read and write the shared MutableState holders passed in. Each cosmetic edit
 * sets a touched flag, clears saved and error, and hands the new value to AuthViewModel. Opening
 * most accordions registers a back handler with SwipeBackGate.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.components.QCard
import com.wellalix.app.ui.components.SwipeBackGate
import com.wellalix.app.ui.theme.ProfileStyle
import com.wellalix.app.ui.theme.TextSoft

/**
 * Implements Function1 so it can be passed wherever a LazyListScope builder lambda is expected.
 * Mutable fields are held as MutableState rather than raw values, so the rows built here see later
 * changes and their callbacks can write back to the screen's state.
 */
private class ProfileCosmeticsLazyContent(
    private val bottomBarAware: Boolean,
    private val contentReady: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val nameColor: MutableState<String>,
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val profileLayout: MutableState<String>,
    private val profileCoverUrl: MutableState<String>,
    private val showProfilePreview: MutableState<Boolean>,
    private val openCosmeticAcc: MutableState<String?>,
    private val authViewModel: AuthViewModel,
    private val layoutTouched: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val context: Context,
    private val user: State<UserDto?>,
    private val heavySectionsReady: MutableState<Boolean>,
    private val coverUploading: MutableState<Boolean>,
    private val pickCover: ManagedActivityResultLauncher<String, Uri?>,
    private val profileTheme: MutableState<String>,
    private val musicReady: MutableState<Boolean>,
    private val framePickerReady: MutableState<Boolean>,
    private val cosmeticsTouched: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val phone: MutableState<String>,
    private val statusEmojiUrl: MutableState<String>,
    private val cosmeticShopMode: MutableState<String>,
    private val discordOwned: MutableState<Set<String>>,
    private val discordBalance: MutableState<Int?>,
    private val pendingBuyPack: MutableState<ProfileStyle.StylePack?>,
) : Function1<LazyListScope, Unit> {
    // The scope parameter is named LazyColumn. Every row is added through its item calls with a
    // fixed or derived key, so the lazy list can keep row identity across recompositions.
    override fun invoke(LazyColumn: LazyListScope) {
        // The early return means no other row, including the error and hint rows, appears while
        // content is not ready.
        if (!contentReady.value) {
        LazyColumn.item(key = "cosmetics-loading") {
            LoadingListCard(title = "Открываем кастомизацию…")
        }
        return
    }
        // Reads the current value of every appearance field, so any edit below that changes one of
        // these states also changes what the preview shows.
        LazyColumn.item(key = "cosmetics-live-preview") {
        LiveProfilePreview(
            displayName = displayName.value,
            avatarUrl = avatarUrl.value,
            nameColor = nameColor.value,
            avatarFrame = avatarFrame.value,
            namePlate = namePlate.value,
            profileLayout = profileLayout.value,
            coverUrl = profileCoverUrl.value,
            showProfileCard = showProfilePreview.value,
        )
    }
        // Accordion state is one shared nullable key, openCosmeticAcc, so opening "layout"
        // replaces whichever accordion was open before, and null means none is open.
        LazyColumn.item(key = "cosmetics-layout") {
        LayoutPickerCard(
            accordionKey = "layout",
            layout = profileLayout.value,
            openIfBoost = openCosmeticAcc.value == "layout",
            onAccordionToggle = { next ->
                openCosmeticAcc.value = next
                if (next != null) {
                    // Pushed each time an accordion opens. When back is handled, the lambda checks
                    // openCosmeticAcc at that moment: if any accordion is open it closes it,
                    // otherwise it calls goBack on the view model.
                    SwipeBackGate.push {
                        if (openCosmeticAcc.value != null) {
                            openCosmeticAcc.value = null
                        } else {
                            // Reached only when no accordion is open at the time back is handled.
                            authViewModel.goBack()
                        }
                    }
                }
            },
            onLayoutChange = { next ->
                layoutTouched.value = true
                saved.value = false
                error.value = ""
                profileLayout.value = next
                authViewModel.selectProfileLayout(
                    context = context,
                    user = user.value,
                    layout = next,
                    ensureHeavySectionsReady = { heavySectionsReady.value = true },
                )
            },
            canCustomCover = hasCap(user.value, QExplodeCaps.PROFILE_CSS),
            coverUrl = profileCoverUrl.value,
            onPickCover = {
        pickCover.launch("image/*")
    },
            onClearCover = {
        coverUploading.value = true
        saved.value = false
        error.value = ""
        authViewModel.setProfileCover(context, user.value, "") { result ->
            coverUploading.value = false
            // While the clear request is pending, coverUploading stays true, and the callback
            // resets it on both outcomes. On success the cover URL becomes whatever value the
            // result carries. On failure the exception message is shown, or a fixed fallback text
            // when the message is null.
            result.fold(
                onSuccess = { profileCoverUrl.value = it },
                onFailure = { error.value = it.message ?: "Не удалось удалить обложку." },
            )
        }
    },
            coverUploading = coverUploading.value,
        )
    }
        // The theme edit below sets layoutTouched, not cosmeticsTouched, as the layout edit does.
        // So neither change alone makes the dispose handler's flush condition true, and each is
        // handed straight to its own selectProfile call on the view model.
        LazyColumn.item(key = "cosmetics-theme") {
        ThemePickerCard(
            selectedTheme = profileTheme.value,
            openIfBoost = openCosmeticAcc.value == "theme",
            onAccordionToggle = { next ->
                openCosmeticAcc.value = next
                if (next != null) {
                    // Same back handler as the layout card: it closes the open accordion first and
                    // navigates back only when nothing is open.
                    SwipeBackGate.push {
                        if (openCosmeticAcc.value != null) {
                            openCosmeticAcc.value = null
                        } else {
                            // Only reached when openCosmeticAcc was already null at the time back
                            // was pressed.
                            authViewModel.goBack()
                        }
                    }
                }
            },
            onThemeChange = { next ->
                layoutTouched.value = true
                saved.value = false
                error.value = ""
                profileTheme.value = next
                authViewModel.selectProfileTheme(
                    context = context,
                    user = user.value,
                    themeId = next,
                )
            },
        )
    }
        // Both conditions must hold for the row to appear: musicReady, and a user whose id is
        // above zero. A null user or an id of 0 or less emits no music row.
        if (musicReady.value) {
            // The music picker is only shown for a signed-in user with a real id.
            (user.value?.id)?.takeIf { it > 0 }?.let { userId ->
                LazyColumn.item(key = "cosmetics-music") {
                    // Its accordion toggle only records the open key and does not push a
                    // SwipeBackGate handler, as the other accordions here do.
                    ProfileMusicPickerCard(
                        currentUserId = userId,
                        openIfBoost = openCosmeticAcc.value == "music",
                        onAccordionToggle = { next ->
                            openCosmeticAcc.value = next
                        },
                    )
                }
            }
        }
        // The frame, palette and plate pickers share one list row, and the shop category rows
        // below also sit inside this check. So none of them appear until framePickerReady is true.
        if (framePickerReady.value) {
            // Each edit in this row follows the same order. It marks cosmeticsTouched, clears
            // saved and error, patches the cached user with the new value plus the current values
            // of the other cosmetics, then schedules a save with the full profile field set. The
            // new value appears in place of its own field: a new frame is passed as next in the
            // avatar-frame slot, and the other slots take their current state values.
            LazyColumn.item(key = "cosmetics-frames-colors") {
                AvatarFramePickerCard(
                    selectedFrame = avatarFrame.value,
                    openIfBoost = openCosmeticAcc.value == "frames",
                    onAccordionToggle = { next ->
                        openCosmeticAcc.value = next
                        if (next != null) {
                            // Back handling for the frames accordion: it closes whichever
                            // accordion is open, or calls goBack when none is.
                            SwipeBackGate.push {
                                if (openCosmeticAcc.value != null) {
                                    openCosmeticAcc.value = null
                                } else {
                                    // Only hit when the accordion key was null at the time back
                                    // was pressed.
                                    authViewModel.goBack()
                                }
                            }
                        }
                    },
                    onFrameChange = { next ->
                        cosmeticsTouched.value = true
                        saved.value = false
                        error.value = ""
                        authViewModel.patchUserCaches { current ->
                            current.copy(
                                avatarFrame = next,
                                nameColor = nameColor.value,
                                namePlate = namePlate.value,
                                layout = profileLayout.value,
                                profileLayout = profileLayout.value,
                            )
                        }
                        scheduleProfileSave(
                            authViewModel,
                            cosmeticsTouched,
                            saving,
                            error,
                            displayName.value,
                            username.value,
                            bio.value,
                            statusText.value,
                            phone.value,
                            avatarUrl.value,
                            statusEmojiUrl.value,
                            nameColor.value,
                            next,
                            namePlate.value,
                            profileLayout.value,
                            context,
                            saved,
                            delayMs = 80L,
            throttleMs = 420L,
                        )
                    },
                )
                // Frame edits pass delayMs 80 and throttleMs 420. Color and plate edits below pass
                // 160 and 520, so frame saves use smaller values than color and plate saves.
                PaletteCosmeticsSection(
                    openIfBoost = openCosmeticAcc.value == "palette",
                    onAccordionToggle = { next ->
                        openCosmeticAcc.value = next
                        if (next != null) {
                            // Same close-first-then-goBack handler as the other accordions.
                            SwipeBackGate.push {
                                if (openCosmeticAcc.value != null) {
                                    openCosmeticAcc.value = null
                                } else {
                                    // Only runs when no accordion was open at the time back was
                                    // handled.
                                    authViewModel.goBack()
                                }
                            }
                        }
                    },
                    nameColor = nameColor.value,
                    onNameColorChange = { next ->
                        cosmeticsTouched.value = true
                        saved.value = false
                        error.value = ""
                        authViewModel.patchUserCaches { current ->
                            current.copy(
                                nameColor = next,
                                avatarFrame = avatarFrame.value,
                                namePlate = namePlate.value,
                                layout = profileLayout.value,
                                profileLayout = profileLayout.value,
                            )
                        }
                        scheduleProfileSave(
                            authViewModel,
                            cosmeticsTouched,
                            saving,
                            error,
                            displayName.value,
                            username.value,
                            bio.value,
                            statusText.value,
                            phone.value,
                            avatarUrl.value,
                            statusEmojiUrl.value,
                            next,
                            avatarFrame.value,
                            namePlate.value,
                            profileLayout.value,
                            context,
                            saved,
                            delayMs = 160L,
            throttleMs = 520L,
                        )
                    },
                )
                // In the cache patch, layout and profileLayout both take profileLayout.value, as
                // in the other two pickers.
                PlateNameSection(
                    openIfBoost = openCosmeticAcc.value == "plate",
                    onAccordionToggle = { next ->
                        openCosmeticAcc.value = next
                        if (next != null) {
                            // Same back handler: it clears openCosmeticAcc if it is set, otherwise
                            // it navigates back.
                            SwipeBackGate.push {
                                if (openCosmeticAcc.value != null) {
                                    openCosmeticAcc.value = null
                                } else {
                                    // Only runs when no accordion key was set at the time back was
                                    // handled.
                                    authViewModel.goBack()
                                }
                            }
                        }
                    },
                    namePlate = namePlate.value,
                    onPlateChange = { next ->
                        cosmeticsTouched.value = true
                        saved.value = false
                        error.value = ""
                        authViewModel.patchUserCaches { current ->
                            current.copy(
                                namePlate = next,
                                avatarFrame = avatarFrame.value,
                                nameColor = nameColor.value,
                                layout = profileLayout.value,
                                profileLayout = profileLayout.value,
                            )
                        }
                        scheduleProfileSave(
                            authViewModel,
                            cosmeticsTouched,
                            saving,
                            error,
                            displayName.value,
                            username.value,
                            bio.value,
                            statusText.value,
                            phone.value,
                            avatarUrl.value,
                            statusEmojiUrl.value,
                            nameColor.value,
                            avatarFrame.value,
                            next,
                            profileLayout.value,
                            context,
                            saved,
                            delayMs = 160L,
            throttleMs = 520L,
                        )
                    },
                )
            }
            // Only the exact string "star" selects the premium categories. Any other mode value,
            // including an empty string, shows the free categories.
            val categories = if (cosmeticShopMode.value == "star") {
                ProfileStyle.premiumCategories
            } else {
                ProfileStyle.freeCategories
            }
            // Emits one row per category, in list order. An empty category list emits no rows.
            categories.forEach { category ->
                LazyColumn.item(key = "cosmetics-cat-${cosmeticShopMode.value}-${category.id}") {
                    // Receives the MutableState holders themselves, not their values, for shop
                    // mode, owned items, pending purchase, touched, error, saved, saving and the
                    // profile text fields. The accordion can therefore write those states
                    // directly.
                    CosmeticCategoryAccordion(
                        category = category,
                        shopMode = cosmeticShopMode,
                        profileDisplayName = displayName.value,
                        profileAvatarUrl = avatarUrl.value,
                        nameColor = nameColor.value,
                        avatarFrame = avatarFrame.value,
                        namePlate = namePlate.value,
                        discordOwned = discordOwned,
                        discordBalanceStars = discordBalance.value,
                        pendingBuyPack = pendingBuyPack,
                        discordTouched = cosmeticsTouched,
                        discordError = error,
                        discordOk = saved,
                        authViewModel = authViewModel,
                        discordSaving = saving,
                        displayNameState = displayName,
                        usernameState = username,
                        bioState = bio,
                        statusState = statusText,
                        phoneState = phone,
                        avatarUrlState = avatarUrl,
                        statusEmojiState = statusEmojiUrl,
                        profileLayoutState = profileLayout,
                        context = context,
                    )
                }
            }
        }
        // Appears whenever error holds non-blank text, whichever callback set it. A blank or
        // whitespace-only message shows no row.
        if (error.value.isNotBlank()) {
            LazyColumn.item(key = "cosmetics-error") {
                // Shown below the pickers, so an error set by any card appears in one place.
                QCard {
                    Text(error.value, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // Emitted on every pass after content is ready, whatever the readiness flags are.
        LazyColumn.item(key = "cosmetics-autosave-hint") {
            Text(
                text = "Каждая кастомизация сохраняется отдельно в вашем профиле и видна другим пользователям.",
                color = TextSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Adds an 80 dp spacer as the last row only when bottomBarAware is true.
        if (bottomBarAware) {
            LazyColumn.item(key = "cosmetics-bottom-pad") {
                // Placed last so the final content rows can scroll above the fixed 80 dp of space
                // at the bottom.
                Spacer(Modifier.height(80.dp))
            }
        }
    }
}
