/*
 * Adds one lazy-list item holding the collapsible card-style section of the profile cosmetics
 * settings. Its subtitle follows the current layout value, and it is expanded only while the
 * shared openCosmeticAcc key equals "style". That key holds a single open section: the theme
 * toggle writes "theme" into it, so opening one section closes the other. All editing state is
 * passed unchanged to profileCosmeticsAccordionBody, whose content is run inside the accordion.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.components.isQubi20Layout
import com.wellalix.app.ui.components.isQubiGlassLayout

internal fun profileCosmeticsAccordionItem(
    profileLayout: MutableState<String>,
    openCosmeticAcc: MutableState<String>,
    authViewModel: AuthViewModel,
    layoutTouched: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    user: State<UserDto?>,
    heavySectionsReady: MutableState<Boolean>,
    profileCoverUrl: MutableState<String?>,
    avatarUrl: MutableState<String>,
    displayName: MutableState<String>,
    coverUploading: MutableState<Boolean>,
    pickCover: ManagedActivityResultLauncher<String, Uri?>
): LazyListScope.() -> Unit = {
    item {
        ProfileCosmeticAccordion(
            title = "Карточка",
            subtitle = when {
                // The Qubi 2.0 check comes first, so a layout matching both helpers is labelled
                // Qubi 2.0; one matching neither falls back to plain Qubi.
                isQubi20Layout(profileLayout.value) -> "Qubi 2.0 · обложка"
                isQubiGlassLayout(profileLayout.value) -> "Glass"
                else -> "Qubi"
            },
            expanded = openCosmeticAcc.value == "style",
            onToggle = remember {
                {
                    // The remembered lambda keeps one identity across recompositions but reads the
                    // state at click time: "style" becomes empty, and any other value, including
                    // "theme", becomes "style".
                    openCosmeticAcc.value = if (openCosmeticAcc.value == "style") "" else "style"
                }
            },
            icon = Icons.Outlined.Person,
            gradient = Brush.linearGradient(listOf(Color(0xFF38BDF8), Color(0xFF2563EB))),
        ) {
            // The body factory returns an extension lambda, and invoke(this) applies it to the
            // receiver that ProfileCosmeticAccordion gives its content.
            profileCosmeticsAccordionBody(
                profileLayout = profileLayout,
                authViewModel = authViewModel,
                layoutTouched = layoutTouched,
                saved = saved,
                error = error,
                context = context,
                user = user,
                heavySectionsReady = heavySectionsReady,
                profileCoverUrl = profileCoverUrl,
                avatarUrl = avatarUrl,
                displayName = displayName,
                coverUploading = coverUploading,
                pickCover = pickCover,
            ).invoke(this)
        }
    }
}
