/*
 * Builds the "Рамки и цвет" accordion item, whose header summarises which cosmetics are set.
 * Whether it is expanded is decided by the shared `openCosmeticAcc` key, which holds "frames"
 * while this section is open. Expanding and collapsing happen only by rewriting that key. The body
 * is `FrameColorAccordionBody`, which receives the same `MutableState` objects, so edits made
 * inside it show up in this summary on the next composition.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.wellalix.app.ui.auth.AuthViewModel

/**
 * Аккордеон «Рамки и цвет» с краткой сводкой выбранного оформления.
 */
internal class FrameColorAccordionItem(
    private val avatarFrame: MutableState<String>,
    private val namePlate: MutableState<String>,
    private val nameColor: MutableState<String>,
    private val openCosmeticAcc: MutableState<String?>,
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
    private val profileLayout: MutableState<String>,
    private val context: Context,
    private val cosmeticShopMode: MutableState<String>,
) {
    /**
     * The summary lists, in fixed order, each cosmetic with a non-blank value. For example, frame
     * "a", plate "" and colour "#fff" give "рамка · цвет". When all three are blank the joined
     * string is empty, and "без оформления" is shown instead.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
            val summary =
                listOfNotNull(
                        "рамка".takeIf { avatarFrame.value.isNotBlank() },
                        "плашка".takeIf { namePlate.value.isNotBlank() },
                        "цвет".takeIf { nameColor.value.isNotBlank() },
                    )
                    .joinToString(" · ").ifBlank { "без оформления" }
            ProfileCosmeticAccordion(
                title = "Рамки и цвет",
                summary = summary,
                expanded = openCosmeticAcc.value == "frames",
                // Opens this section, or collapses it when it is already open
                onToggle =
                    remember {
                        {
                            // `remember` keeps one lambda across recompositions. That is enough
                            // here because the lambda reads `openCosmeticAcc.value` at click time
                            // rather than at capture time. Opening writes "frames" over whatever
                            // key was stored before, and a second click stores null.
                            openCosmeticAcc.value =
                                if (openCosmeticAcc.value == "frames") null else "frames"
                        }
                    },
                icon = Icons.Outlined.AutoAwesome,
                titleGradient =
                    Brush.linearGradient(
                        listOf(Color(0xFFFBBF24), Color(0xFFF97316)),
                    ),
            ) {
                // The body is given the state holders rather than their values, so it reads
                // current values and can write changes back into the shared profile state.
                FrameColorAccordionBody(
                    nameColor = nameColor,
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
                    avatarFrame = avatarFrame,
                    namePlate = namePlate,
                    profileLayout = profileLayout,
                    context = context,
                    cosmeticShopMode = cosmeticShopMode,
                )
            }
    }
}
