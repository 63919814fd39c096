/*
 * Four stateless Compose controls (a switch, a checkbox, a choice chip and a single-line text
 * field) that share one accent color, brandAccent, and otherwise take their colors from
 * MaterialTheme. None of them keeps its own value: the caller passes the checked, selected or text
 * state in and gets the new value back through a callback, so a control only changes on screen
 * once the caller recomposes it with updated state. The checkbox and chip animate their colors
 * between states, while the switch and text field only pass a color set to the Material component
 * they wrap.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

@Composable
fun QchatSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The theme flag only affects the unchecked and disabled-unchecked colors. In light theme the
    // unchecked thumb uses the surface color, with the outline at 55% alpha for the track and 75%
    // for the border. Otherwise the thumb is white, the track is at 35% and the border is
    // transparent.
    val lightTheme = isQchatLightTheme()
    val accent = brandAccent
    val outline = MaterialTheme.colorScheme.outline
    val cardTone = MaterialTheme.colorScheme.surface
    // The checked colors are the same in both themes: a white thumb on the accent track. Disabled
    // states keep the same hues at lower alpha: 0.7 for thumbs, 0.35 for the checked track and
    // 0.20 for the unchecked track.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = accent,
            checkedBorderColor = accent,
            uncheckedThumbColor = if (lightTheme) cardTone else Color.White,
            uncheckedTrackColor = if (lightTheme) outline.copy(alpha = 0.55f) else outline.copy(alpha = 0.35f),
            uncheckedBorderColor = if (lightTheme) outline.copy(alpha = 0.75f) else Color.Transparent,
            disabledCheckedThumbColor = Color.White.copy(alpha = 0.7f),
            disabledCheckedTrackColor = accent.copy(alpha = 0.35f),
            disabledUncheckedThumbColor = if (lightTheme) cardTone.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.7f),
            disabledUncheckedTrackColor = outline.copy(alpha = 0.20f),
        )
    )
}

/** Contrôle de cases cliquable avec cocher animé. */
@Composable
fun QchatCheckBox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val accent = brandAccent
    val onAccent = Color.White
    // Both colors go through animateColorAsState, so a toggle fades the fill from transparent to
    // accent and the border from the 55% outline to accent instead of switching in one frame.
    val boxBg by androidx.compose.animation.animateColorAsState(
        if (checked) accent else Color.Transparent,
        label = "checkBg",
    )
    val boxBorder by androidx.compose.animation.animateColorAsState(
        if (checked) accent else MaterialTheme.colorScheme.outline.copy(alpha = 0.55f),
        label = "checkBorder",
    )
    // The interaction source is remembered so it survives recomposition. Because it is paired with
    // indication = null, no ripple appears, and the color animation is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    // Clip comes before background so the fill follows the 7dp corners, and the border uses the
    // same shape. A tap only reports !checked to the caller, so the box stays as it is unless the
    // caller changes checked. When enabled is false, taps are ignored.
    Box(
        modifier
            .size(24.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(boxBg)
            .border(2.dp, boxBorder, RoundedCornerShape(7.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Checkbox,
            ) { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        // The 16dp check is drawn only while checked. It is centered in the 24dp box and has no
        // content description.
        if (checked) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = onAccent,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/** Puce à choix. */
@Composable
fun QchatChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = brandAccent
    val onAccent = Color.White
    // The background and content colors animate together. Selected uses the accent with white
    // content, and unselected uses surfaceVariant with onSurface.
    val bg by androidx.compose.animation.animateColorAsState(
        if (selected) accent else MaterialTheme.colorScheme.surfaceVariant,
        label = "chipBg",
    )
    val content by androidx.compose.animation.animateColorAsState(
        if (selected) onAccent else MaterialTheme.colorScheme.onSurface,
        label = "chipFg",
    )
    // Clickable sits after clip and before padding, so the ripple stays inside the 20dp rounded
    // shape and the padded area is tappable. onClick carries no value, so the caller decides how
    // selection changes.
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check icon and its 4dp gap appear only when the chip is selected, so a selected
            // chip is wider than an unselected one.
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = onAccent,
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .size(14.dp),
                )
            }
            Text(
                label,
                color = content,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            )
        }
    }
}

/**
 * The app's single-line text field: full width, rounded, with the brand accent on focus, so that
 * search boxes and name fields look alike on every screen.
 */
@Composable
fun QchatTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Each nullable label, placeholder and icon becomes a composable lambda or null through let,
    // so OutlinedTextField leaves out any empty slot. fillMaxWidth is added after the caller's
    // modifier. The imeAction sets the keyboard key, and keyboardActions handles the press. Only
    // the focused colors are overridden.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) } },
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = brandAccent,
            cursorColor = brandAccent,
            focusedLabelColor = brandAccent,
        ),
    )
}
