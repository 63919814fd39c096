/*
 * Renders the account settings screen as one scrolling column: a profile card, titled groups of
 * clickable rows and a footer with a logo and a version line. Most rows only invoke a navigation
 * lambda supplied by the caller. The gallery, gifts, support and logout rows work differently:
 * they either read the user id, set local state or go through the view model. Screen data comes
 * from two flows collected as Compose state, the current user from AuthViewModel and the theme
 * mode from SettingsViewModel, so the screen recomposes when either changes. SettingsSection wraps
 * rows in a titled card, and SettingsItem draws each row with a colored icon tile, an optional
 * subtitle and a trailing chevron.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.ThemeMode
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.chat.GiftsGallerySheet
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.QchatLogo
import com.wellalix.app.ui.theme.brandAccent

/**
 * Settings list built from the current user and theme mode. A null onBack leaves the top bar
 * without a back arrow. isTabVisible (the tab with its bottom bar) swaps the bottom inset for
 * fixed padding so an overlaying bar does not cover content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    authViewModel: AuthViewModel,
    onLogout: () -> Unit,
    onBack: (() -> Unit)? = null,
    onEditProfile: () -> Unit,
    onPrivacy: () -> Unit,
    onNotifications: () -> Unit,
    onTheme: () -> Unit,
    onDataStorage: () -> Unit,
    onAbout: () -> Unit,
    onSessions: () -> Unit = {},
    onChatAppearance: () -> Unit = {},
    onAccent: () -> Unit = {},
    onWallpaper: () -> Unit = {},
    onLanguage: () -> Unit = {},
    onAppLock: () -> Unit = {},
    onOpenGallery: (Long, String) -> Unit = { _, _ -> },
    onContactSupport: (conversationId: Long, peerName: String) -> Unit = { _, _ -> },
    onModerator: () -> Unit = {},
    onFavorites: () -> Unit = {},
    onBlocked: () -> Unit = {},
    onTwoFactor: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
    onReplayOnboarding: () -> Unit = {},
    embedded: Boolean = false,
    /** Reserves room at the bottom for an overlaying bottom bar. */
    isTabVisible: Boolean = false,
    settingsViewModel: SettingsViewModel = hiltViewModel(),
) {
    // user can be null, so every read below uses a safe call with a fallback and the screen still
    // renders without a profile.
    val user by authViewModel.currentUser.collectAsState()
    // The theme mode is read only by the theme row, which turns it into a subtitle through
    // themeLabel.
    val themeMode by settingsViewModel.themeMode.collectAsState()
    // Both overlay flags use plain remember, so they are reset when this composable leaves
    // composition or the activity is recreated.
    var showGifts by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, the refresh is launched once when the screen enters composition, not on each
    // recomposition; its result reaches the UI through the currentUser flow collected above.
    LaunchedEffect(Unit) { authViewModel.refreshProfile() }

    // True when the user is flagged as a support operator, or when the username matches after
    // trimming and dropping one leading "@", ignoring case; for example " @Support_Admin " becomes
    // "Support_Admin" and matches.
    val isMod = (user?.isSupportOperator == true) ||
        (user?.username?.trim()?.removePrefix("@")?.equals("support_admin", ignoreCase = true) == true)

    // If the user or its id is null, nothing is drawn but showGifts stays true, so the sheet
    // appears as soon as an id arrives; only onDismiss clears the flag.
    if (showGifts) {
        user?.id?.let { uid ->
            GiftsGallerySheet(
                api = settingsViewModel.api,
                userId = uid,
                isSelf = true,
                ownerName = user?.displayName ?: "Я",
                onDismiss = { showGifts = false },
            )
        }
    }

    // Confirming clears the flag first, then calls authViewModel.logout() and only then the
    // caller's onLogout; dismissing or tapping outside only clears the flag.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    authViewModel.logout()
                    onLogout()
                }) { Text("Выйти", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Отмена") }
            },
            title = { Text("Выйти из аккаунта?") },
        )
    }

    // The Column inside applies the Scaffold padding before verticalScroll, so the top bar area
    // stays fixed, while the extra bottom padding comes after the scroll and is reached only at
    // the end of the list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    onBack?.let { back ->
                        IconButton(onClick = back) {
                            // A null content description means the back icon has no label of its
                            // own for accessibility services.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = if (isTabVisible) {
            // Horizontal and top are joined with plus, so the bottom safe-drawing inset is left
            // out of the padding lambda.
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            // The default content insets include the bottom system bars, so no extra bottom
            // padding is needed in this branch.
            ScaffoldDefaults.contentWindowInsets
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(bottom = if (isTabVisible) 88.dp else 0.dp),
        ) {
            // clickable comes after padding, so the 16.dp outer margin is not tappable; a tap on
            // the card opens the same editor as the first Account row.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable(onClick = onEditProfile),
                shape = RoundedCornerShape(16.dp),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no user, the avatar gets "?" as its name and null for the URL and
                    // frame.
                    Avatar(
                        name = user?.displayName ?: "?",
                        avatarUrl = user?.avatarUrl,
                        frame = user?.avatarFrame,
                        size = 64.dp,
                    )
                    Spacer(Modifier.width(16.dp))
                    // weight(1f) gives the text column the remaining width, which keeps the
                    // chevron at the end edge however long the name is.
                    Column(Modifier.weight(1f)) {
                        // An empty name and an em dash for the username keep the card's layout
                        // when the user is null.
                        Text(user?.displayName ?: "", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text(user?.username ?: "—", color = MaterialTheme.colorScheme.secondary)
                        // A null or blank bio adds no line; a long bio is cut to one line.
                        user?.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                            Text(
                                text = bio,
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.secondary,
                                maxLines = 1,
                            )
                        }
                    }
                    Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.secondary)
                }
            }

            SettingsSection("Аккаунт") {
                // Arguments here follow SettingsItem's order: icon, title, subtitle, tile color,
                // click handler.
                SettingsItem(Icons.Default.Edit, "Редактировать профиль", "Имя, username, аватар", Color(0xFF0098EA), onEditProfile)
                // One for the avatar when avatarUrl is set; a null user or no avatar counts as 0,
                // which shows the fallback subtitle.
                val photoCount = if (user?.avatarUrl != null) 1 else 0
                // The gallery opens with the user's id and the fixed owner name "Я"; with no user
                // id, the tap does nothing.
                SettingsItem(
                    Icons.Default.PhotoLibrary,
                    "Моя галерея",
                    if (photoCount > 0) "$photoCount фото и аватар" else "Портреты в одном месте",
                    Color(0xFFFF2D92),
                    onClick = {
                        val uid = user?.id
                        if (uid != null) onOpenGallery(uid, "Я")
                    },
                )
                // The trailing lambda becomes onClick and only sets showGifts; the sheet itself is
                // drawn near the top of SettingsScreen.
                SettingsItem(Icons.Default.CardGiftcard, "Мои подарки", "Показать на профиле", Color(0xFFFF6B35)) { showGifts = true }
                SettingsItem(
                    Icons.Default.PrivacyTip,
                    "Конфиденциальность",
                    "Онлайн, последний визит, кто может писать",
                    Color(0xFF34C759),
                    onPrivacy,
                )
                // The subtitle depends only on totpEnabled. A null user or 2FA off shows "Две сессии".
                SettingsItem(
                    Icons.Default.PhoneIphone,
                    "Устройства",
                    if (user?.totpEnabled == true) "2FA включена" else "Две сессии",
                    Color(0xFF5856D6),
                    onTwoFactor,
                )
                SettingsItem(Icons.Default.Block, "Чёрный список", "Заблокированные пользователи", Color(0xFF8E8E93), onBlocked)
            }

            SettingsSection("Чаты и оформление") {
                // The subtitle is recomputed whenever themeMode emits, so it follows the current
                // mode.
                SettingsItem(Icons.Default.Palette, "Тема приложения", themeLabel(themeMode), Color(0xFF0098EA), onTheme)
                SettingsItem(Icons.Default.FormatSize, "Внешний вид", "Размер текста, компактные сообщения", Color(0xFF5856D6), onChatAppearance)
                SettingsItem(Icons.Default.Brush, "Цвет бренда", "Акцент интерфейса", Color(0xFFAF52DE), onAccent)
                SettingsItem(Icons.Default.Wallpaper, "Обои чатов", "Компактные и полные обои", Color(0xFF34C759), onWallpaper)
                SettingsItem(Icons.Default.Notifications, "Уведомления", "Как тепло, так и тихий режим", Color(0xFFFF2D55), onNotifications)
                SettingsItem(Icons.Default.Storage, "Данные и память", "Кэш загрузок и очистка", Color(0xFF8E8E93), onDataStorage)
            }

            SettingsSection("Устройство") {
                SettingsItem(Icons.Default.Lock, "Пароль приложения", "Защита кнопкой «назад»", Color(0xFF8E8E93), onAppLock)
                // The subtitle is a fixed string and does not read any language setting.
                SettingsItem(Icons.Default.Language, "Язык", "Русский", Color(0xFF5856D6), onLanguage)
                SettingsItem(Icons.Default.Devices, "Активные сессии", "Подключенные устройства", Color(0xFF8E8E93), onSessions)
            }

            SettingsSection("Ещё") {
                // A null subtitle gives a row without a supporting line.
                SettingsItem(Icons.Default.Bookmark, "Избранное", null, iconColor = Color(0xFFFFB020), onClick = onFavorites)
                // The moderator row exists only while isMod is true, so it can appear or vanish
                // when the user flow updates.
                if (isMod) {
                    SettingsItem(Icons.Default.AdminPanelSettings, "Панель модератора", "Жалобы и баны", Color(0xFFFF3B30), onModerator)
                }
                SettingsItem(Icons.AutoMirrored.Filled.HelpOutline, "Обращение в поддержку", null, iconColor = Color(0xFF0098EA)) {
                    // onContactSupport runs only when openSupportChat invokes this callback with a
                    // conversation id and the support member's name. Until then, tapping the row
                    // does not navigate.
                    settingsViewModel.openSupportChat { conversationId, peerName ->
                        onContactSupport(conversationId, peerName)
                    }
                }
                SettingsItem(Icons.Default.Info, "О приложении", "Возможности Qchat", Color(0xFF8E8E93), onAbout)
                SettingsItem(Icons.Default.Info, "Как это работает", "Пошаговый гайд по фичам", Color(0xFFAF52DE), onReplayOnboarding)
            }

            SettingsSection("Выход") {
                // This row does not log out; it only opens the confirmation dialog handled above.
                SettingsItem(Icons.AutoMirrored.Filled.ExitToApp, "Выйти", "Сменить аккаунт", MaterialTheme.colorScheme.error) {
                    showLogoutDialog = true
                }
                // Unlike the logout row, this one calls onDeleteAccount directly, without the
                // dialog used above.
                SettingsItem(Icons.Default.DeleteForever, "Удалить аккаунт", "Безвозвратное удаление данных", MaterialTheme.colorScheme.error) {
                    onDeleteAccount()
                }
            }

            Spacer(Modifier.height(24.dp))
            // Alignment per child works because these calls run inside the Column's ColumnScope.
            QchatLogo(size = 48.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(8.dp))
            Text(
                "Qchat v1.0.934",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.secondary,
            )
            // The larger gap when isTabVisible keeps the version text away from the reserved bar
            // area.
            Spacer(Modifier.height(if (isTabVisible) 28.dp else 16.dp))
        }
    }
}

/**
 * Emits three siblings into the caller's column: an accent-colored title, a full-width card and an
 * 8.dp spacer. The content lambda runs in the card's inner Column, so its rows stack vertically
 * and span the card's width. No padding is added around the rows, so each SettingsItem sets its
 * own spacing.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // brandAccent is a shared value from the theme package; the title uses it rather than the
    // Material color scheme.
    Text(title, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = brandAccent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column { content() }
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * Draws one clickable ListItem followed by a divider. Because the divider is part of every row,
 * the last row of each section also ends with one. Callers that leave out iconColor get the
 * default blue tile.
 */
@Composable
internal fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    iconColor: Color = Color(0xFF3B9CFF),
    onClick: () -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { sub ->
            { Text(sub, fontSize = 13.sp, color = MaterialTheme.colorScheme.secondary) }
        },
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconColor),
                contentAlignment = Alignment.Center,
            ) {
                // The 18.dp white glyph sits centered inside the 32.dp tile, which is clipped to
                // rounded corners before its background is drawn.
                Icon(icon, null, tint = Color.White, modifier = Modifier.size(18.dp))
            }
        },
        trailingContent = { Icon(Icons.Default.ChevronRight, null, tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(18.dp)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
    // The 56.dp start padding makes the divider begin after the row's leading area instead of at
    // the card edge.
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
}

/** The theme row's subtitle: the mode's own display label. */
internal fun themeLabel(mode: ThemeMode): String = mode.label
