/*
 * Renders the «Акценты» accordion inside a lazy list item. The header shows the current profile
 * theme after sanitizing, and the body holds a reset button plus one button per entry in
 * ProfileThemeConfig.presets. Whether the accordion is open lives in the shared openCosmeticAcc
 * string, which a remembered ProfileAccentsToggle flips on the key "theme". Every button writes
 * profileTheme, sets layoutTouched, clears saved and error, then saves through
 * authViewModel.saveLayout. Its onDone sets saved and clears layoutTouched; its onError stores the
 * message shown under the buttons.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.components.sanitizeProfileTheme

// Аккордеон «Акценты»: тема профиля; пустая тема показывается как «По умолчанию».
@Composable
internal fun LazyItemScope.ProfileAccentsItem(
    profileTheme: MutableState<String>,
    openCosmeticAcc: MutableState<String>,
    authViewModel: AuthViewModel,
    layoutTouched: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    user: State<UserDto>,
) {
    // When sanitizeProfileTheme returns a blank string, the header shows the default label
    // instead.
    val tc = sanitizeProfileTheme(profileTheme.value).ifBlank { "По умолчанию" }
    // remember has no keys, so the toggle is built once and keeps the first openCosmeticAcc it
    // received; a different MutableState passed on a later recomposition would not reach it.
    val toggle = remember { ProfileAccentsToggle(openCosmeticAcc) }
    // The accordion is open only while openCosmeticAcc equals "theme", so setting another
    // section's key closes this one.
    ProfileCosmeticAccordion(
        "Акценты", tc, openCosmeticAcc.value == "theme",
        toggle,
        Icons.Outlined.Palette,
        Brush.linearGradient(listOf(Color(0xFFA78BFA), Color(0xFF7C3AED))),
    ) {
        Text("Аксессуары аккаунта, по умолчанию:", fontSize = 11.sp, color = C.TextTertiary)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The reset button stores an empty theme and saves at once. profileTheme is assigned
            // before saveLayout reads profileTheme.value, so the call sends the new empty value;
            // all other arguments are null.
            OutlinedButton(
                onClick = {
                    profileTheme.value = ""
                    layoutTouched.value = true
                    saved.value = false; error.value = ""
                    authViewModel.saveLayout(
                        null, profileTheme.value, null, avatar_name_glow = null, context = context,
                        onDone = { saved.value = true; layoutTouched.value = false },
                        onError = { error.value = it },
                    )
                },
                shape = RoundedCornerShape(11.dp),
                border = BorderStroke(1.dp, C.BorderLight),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
            ) {
                PaintModIcon("reset", 15.dp, tint = C.TextTertiary)
                Spacer(Modifier.width(3.dp))
                Text("по умолчанию", fontSize = 12.sp, color = C.TextSecondary)
            }
            // A preset counts as selected when its id equals the current theme exactly, so no
            // preset is highlighted while the theme is empty.
            ProfileThemeConfig.presets.forEach { p ->
                val on = p.id == profileTheme.value
                // Accent colour source: the preset's nameColor if it is non-null, otherwise the
                // result of firstNonWhitespaceHex on gradientCss; null from both falls back below.
                val pcHex = p.nameColor ?: p.gradientCss.firstNonWhitespaceHex()
                // Strips '#', prefixes "FF" for full alpha and parses the rest as base 16 ARGB.
                // For example, "#7C3AED" becomes "FF7C3AED", which gives 0xFF7C3AED. Text that is
                // not hex throws, and runCatching turns that into C.TextSecondary.
                val pcCompose = if (pcHex != null) runCatching {
                    Color(("FF" + pcHex.removePrefix("#")).toLong(16).toInt())
                }.getOrDefault(C.TextSecondary) else C.TextSecondary
                // The selected preset gets a 2dp border in its own colour, and others get a 1dp
                // light border. The click path is the same as reset, but it stores p.id.
                OutlinedButton(
                    onClick = {
                        profileTheme.value = p.id
                        layoutTouched.value = true
                        saved.value = false; error.value = ""
                        authViewModel.saveLayout(
                            null, profileTheme.value, null, avatar_name_glow = null, context = context,
                            onDone = { saved.value = true; layoutTouched.value = false },
                            onError = { error.value = it },
                        )
                    },
                    shape = RoundedCornerShape(11.dp),
                    border = BorderStroke(if (on) 2.dp else 1.dp, if (on) pcCompose else C.BorderLight),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    PaintModIcon(p.modKey, 15.dp, tint = pcCompose)
                    Spacer(Modifier.width(3.dp))
                    Text(p.name, fontSize = 12.sp, color = if (on) pcCompose else C.TextSecondary)
                }
            }
        }
        // Shown only while non-blank; every button click clears it before saving.
        if (error.value.isNotBlank()) Text(error.value, color = C.Error, fontSize = 11.sp)
        Text(
            "Цвет ника, свечение и эффект фона профиля — единый акцент по умолчанию. Видно в чатах, списке контактов и профилях; меняйте тему — меняется и акцент.",
            fontSize = 10.sp, color = C.TextTertiary,
        )
    }
}
