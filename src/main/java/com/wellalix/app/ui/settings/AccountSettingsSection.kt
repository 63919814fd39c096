/*
 * Draws the account group of settings rows into a column and forwards each tap to a callback
 * supplied by the caller. Two rows touch shared state: the two-factor row reads the user state for
 * its subtitle, and the gifts row writes the showGifts flag. The gallery and gifts taps are
 * wrapped in remembered action objects, so recompositions reuse the same instance.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.model.UserDto

/**
 * Because it implements the composable ColumnScope extension type, an instance can be passed
 * wherever a column's content lambda is expected.
 */
internal class AccountSettingsSection(
    private val onEditProfile: () -> Unit,
    private val user: State<UserDto?>,
    private val onOpenGallery: (Long, String) -> Unit,
    private val onPrivacy: () -> Unit,
    private val onTwoFactor: () -> Unit,
    private val onBlocked: () -> Unit,
    private val showGifts: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        SettingsItem(
            Icons.Default.Person,
            "Профиль",
            "Имя, username, био, аватар",
            Color(0xFF3B9CFF),
            onEditProfile,
        )
        SettingsItem(
            Icons.Default.PhotoLibrary,
            "Галерея пользователя",
            "Ваши фото, лайки и приватность",
            Color(0xFF1ABC9C),
            remember(user, onOpenGallery) {
                // The action is keyed on user and onOpenGallery, so a new one is built only when
                // either reference changes.
                OpenGalleryAction(onOpenGallery, user)
            },
        )
        SettingsItem(
            Icons.Default.CardGiftcard,
            "Подарки",
            "Значки от друзей на аватаре",
            Color(0xFFE91E8C),
            remember {
                // There are no keys, so the action is built once and keeps the first showGifts
                // state object it received.
                ShowGiftsAction(showGifts)
            },
        )
        SettingsItem(
            Icons.Default.Security,
            "Конфиденциальность",
            "Кто видит данные и может писать",
            Color(0xFF6366F1),
            onPrivacy,
        )
        // Reading user.value here makes the row recompose when the user changes. A null user and a
        // false totpEnabled both show the off label.
        SettingsItem(
            Icons.Default.Key,
            "Двухфакторная аутентификация",
            if (user.value?.totpEnabled == true) "Включена" else "Выключена",
            Color(0xFF9B59B6),
            onTwoFactor,
        )
        SettingsItem(
            Icons.Default.Block,
            "Заблокированные",
            "Чёрный список",
            Color(0xFFFF6B6B),
            onBlocked,
        )
    }
}
