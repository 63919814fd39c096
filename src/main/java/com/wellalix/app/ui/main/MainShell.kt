/*
 * Builds the app's main tabbed screen. It holds the selected tab as a saved enum name and shows
 * the matching tab screen, passing the caller's navigation callbacks through to it. Over that
 * content it draws an update banner, the glass bottom bar, a wallet quick-action sheet and the
 * onboarding tour. Tab changes come from the bottom bar, child screens, one-shot signals on the
 * hosting activity, a polled QPay deep-link flag and the tour actions, and every one of them
 * writes the same tab string. One shared ChatsViewModel feeds both the chat list and the unread
 * badge. The QPay screen stays composed beneath the other tabs, and a counter tells it when to
 * reload.
 */
package com.wellalix.app.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.zIndex
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.wellalix.app.MainActivity
import com.wellalix.app.entertainment.YoutubeOpenBus
import com.wellalix.app.call.CallManagerEntryPoint
import com.wellalix.app.call.CallUiState
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.calls.CallsScreen
import com.wellalix.app.ui.chats.ChatsScreen
import com.wellalix.app.ui.chats.ChatsViewModel
import com.wellalix.app.ui.clips.ClipsScreen
import com.wellalix.app.ui.components.ApkUpdateTorpedoBanner
import com.wellalix.app.ui.components.GlassBottomBar
import com.wellalix.app.ui.components.GlassCapsuleSheet
import com.wellalix.app.ui.components.GlassSheetAction
import com.wellalix.app.ui.components.MainTab
import com.wellalix.app.ui.components.SwipeBackContainer
import com.wellalix.app.ui.onboard.OnboardActions
import com.wellalix.app.ui.onboard.OnboardTourHost
import com.wellalix.app.ui.onboard.OnboardTourPrefs
import com.wellalix.app.ui.qpay.QpayDeepLink
import com.wellalix.app.ui.qpay.QpayScreen
import com.wellalix.app.ui.search.SearchScreen
import com.wellalix.app.ui.settings.ProfileCosmeticsScreen
import com.wellalix.app.ui.settings.SettingsScreen
import com.wellalix.app.ui.settings.EditProfileScreen
import com.wellalix.app.ui.stars.StarsBalanceStore
import com.wellalix.app.update.ApkUpdateOfferViewModel
import com.wellalix.app.update.UpdateDownloadUiState
import dagger.hilt.android.EntryPointAccessors
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import kotlinx.coroutines.delay

/**
 * Most parameters are handed unchanged to ChatsScreen, SearchScreen or SettingsScreen. Those with
 * empty defaults do nothing unless the caller supplies a handler.
 */
@Composable
fun MainShell(
    authViewModel: AuthViewModel,
    onChatClick: (chatId: Long, title: String, type: String) -> Unit,
    onChatInfoClick: (chatId: Long, title: String, type: String, username: String?) -> Unit = { _, _, _, _ -> },
    onCreateGroupClick: () -> Unit,
    onCreateChannelClick: () -> Unit = {},
    onStoryClick: (userId: Long, username: String) -> Unit,
    onCreateStory: () -> Unit = {},
    onFavoritesClick: () -> Unit = {},
    onEditProfile: () -> Unit,
    onPrivacy: () -> Unit,
    onNotifications: () -> Unit,
    onTheme: () -> Unit,
    onChatAppearance: () -> Unit = {},
    onAccent: () -> Unit = {},
    onWallpaper: () -> Unit = {},
    onDataStorage: () -> Unit,
    onAbout: () -> Unit,
    onSessions: () -> Unit = {},
    onLanguage: () -> Unit = {},
    onAppLock: () -> Unit = {},
    onOpenGallery: (userId: Long, title: String) -> Unit = { _, _ -> },
    onLogout: () -> Unit,
    onContactChat: (userId: Long, username: String) -> Unit,
    onContactSupport: (userId: Long, username: String) -> Unit = { _, _ -> },
    onModerator: () -> Unit = {},
    onBlocked: () -> Unit = {},
    onTwoFactor: () -> Unit = {},
    onDeleteAccount: () -> Unit = {},
) {
    // One HazeState links the content Box, which is the blur source through Modifier.haze, to
    // GlassBottomBar, which draws the blur. remember keeps the same instance across
    // recompositions.
    val hazeState = remember { HazeState() }
    // The selected tab is saved by its enum name; unknown names fall back to chats.
    val tabState = rememberSaveable { mutableStateOf(MainTab.CHATS.name) }
    // The tab is delegated to tabState rather than held directly, because the wallet quick actions
    // receive tabState itself and switch tabs through it.
    var tab by tabState
    // selected is recomputed on every recomposition from the string, so any write such as tab =
    // "CLIPS" takes effect at once. Every string literal written to tab must match a MainTab name
    // exactly, or it silently resolves to CHATS.
    val selected = MainTab.entries.firstOrNull { it.name == tab } ?: MainTab.CHATS
    val user by authViewModel.currentUser.collectAsState()
    val chatsVm: ChatsViewModel = hiltViewModel()
    val chats by chatsVm.chats.collectAsState()
    // The unread badge is the sum of unreadCount over all loaded chats. For example, chats with 2,
    // 0 and 5 unread give 7, and an empty list gives 0.
    val totalUnread = chats.sumOf { it.unreadCount }
    // Read here so that a bottom-bar tap can close an open stars sheet before it switches tabs.
    val starsSheetOpen by StarsBalanceStore.sheetOpen.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // mainActivity is null when the context is not a MainActivity. The safe calls then skip the
    // activity signal effects, and installReady receives null.
    val mainActivity = context as? MainActivity
    // Saved across recreation. While true, the bottom bar and update banner are hidden and the
    // haze source is turned off.
    var clipsImmersive by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the reload counter starts again at 0 after recreation. The state object
    // itself is passed to the quick-action handlers so they can bump it.
    val qpayReloadState = remember { mutableStateOf(0) }
    var qpayWebReloadKey by qpayReloadState
    val walletQuickState = remember { mutableStateOf(false) }
    var showWalletQuickSheet by walletQuickState
    // Not saved, so an open tour closes on recreation unless the effect below reopens it.
    var showOnboardTour by remember { mutableStateOf(false) }

    // Keyed on the user id, so this reruns on login or account switch. If needsAuto is false the
    // flag is left as it is, so a tour reopened from Settings stays open.
    LaunchedEffect(user?.id) {
        if (user != null && OnboardTourPrefs.needsAuto(context)) {
            showOnboardTour = true
        }
    }
    val apkUpdateOfferVm: ApkUpdateOfferViewModel = hiltViewModel()
    val apkOffer by apkUpdateOfferVm.offer.collectAsState()
    val apkDownloadState by apkUpdateOfferVm.downloadState.collectAsState()
    // The call manager is looked up through the Hilt entry point once for each context, not on
    // every recomposition.
    val callManager = remember(context) {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            CallManagerEntryPoint::class.java,
        ).callManager()
    }
    val callState by callManager.uiState.collectAsState()
    // Only these four states count as being in a call, and any other CallUiState does not. The
    // flag is used only to hide the update banner.
    val inCall = callState == CallUiState.Outgoing ||
        callState == CallUiState.Connecting ||
        callState == CallUiState.Active ||
        callState == CallUiState.Incoming

    // repeatOnLifecycle starts the given block each time the lifecycle reaches RESUMED and cancels
    // it when it falls below. The reload built from chatsVm and apkUpdateOfferVm therefore runs
    // again on every resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED, ReloadChatsAndUpdateOffer(chatsVm, apkUpdateOfferVm))
    }
    LaunchedEffect(selected) {
        // Runs on each tab change. Entering either Chats or Contacts reloads chats, and leaving
        // Clips always clears immersive mode so the bar comes back.
        if (selected == MainTab.CHATS || selected == MainTab.CONTACTS) chatsVm.loadChats()
        if (selected != MainTab.CLIPS) clipsImmersive = false
    }
    LaunchedEffect(mainActivity?.openClipsTabSignal) {
        // The effect reruns whenever the activity's signal value changes. The tab switches only if
        // the consume call reports a pending request. The YouTube hand-off below runs on every
        // rerun, whether or not the tab changed.
        if (mainActivity?.consumeOpenClipsTab() == true) {
            tab = "CLIPS"
        }
        // A YouTube link opened in the app: the Clips tab plays it (ClipsScreen takes it off the bus).
        mainActivity?.consumeOpenYtVideo()?.let { YoutubeOpenBus.offer(it) }
    }
    // A call notification or an incoming call asks for the Calls tab.
    LaunchedEffect(mainActivity?.openCallsTabSignal) {
        // Same pattern as the Clips signal: the tab switches only when consumeOpenCallsTab reports
        // a pending request.
        if (mainActivity?.consumeOpenCallsTab() == true) tab = "CALLS"
    }
    // Polls for pending QPay deep-link requests and switches to the QPay tab.
    LaunchedEffect(Unit) {
        // This loop lives as long as MainShell is composed and is cancelled with it. A request is
        // noticed within about 400 ms.
        delay(400)
        while (true) {
            if (QpayDeepLink.consumeOpenRequest()) {
                // The key is bumped before the switch so QpayScreen gets a new reloadToken
                // together with becoming visible.
                qpayWebReloadKey++
                tab = "QPAY"
            }
            delay(400)
        }
    }

    val isQpayTab = selected == MainTab.QPAY
    Box(modifier = Modifier.fillMaxSize()) {
        // The haze source is left off while Clips is immersive or QPay is selected. On QPay the
        // bar still shows, but it has no blurred content behind it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (clipsImmersive || isQpayTab) {
                        Modifier
                    } else {
                        Modifier.haze(hazeState)
                    },
                ),
        ) {
            // QPay stays composed and is only hidden while another tab is selected.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(if (isQpayTab) 1f else 0f)
                    .alpha(if (isQpayTab) 1f else 0f),
            ) {
                // Alpha 0 and zIndex 0 keep QPay invisible and layered under the active tab.
                // visible lets the screen itself know whether it is showing.
                QpayScreen(bottomBarAware = true, reloadToken = qpayWebReloadKey, visible = isQpayTab)
            }
            // Other tabs are composed only while QPay is not selected, so their remembered state
            // is dropped on every switch to QPay. The QPAY branch below is empty because QPay is
            // drawn above.
            if (!isQpayTab) {
                when (selected) {
                    MainTab.CHATS -> {
                        // The display name falls back to "Мои" when it is null or blank.
                        ChatsScreen(
                            onChatClick = onChatClick,
                            onChatInfoClick = onChatInfoClick,
                            onOpenContacts = { tab = "CONTACTS" },
                            onCreateGroup = onCreateGroupClick,
                            onCreateChannel = onCreateChannelClick,
                            onStoryClick = onStoryClick,
                            onCreateStory = onCreateStory,
                            onOpenFavorites = onFavoritesClick,
                            onOpenWallet = { tab = "QPAY" },
                            isTabVisible = true,
                            selfAvatarUrl = user?.avatarUrl,
                            selfAvatarFrame = user?.avatarFrame,
                            selfDisplayName = user?.displayName?.takeIf { it.isNotBlank() } ?: "Мои",
                            viewModel = chatsVm,
                            bottomBarAware = true,
                        )
                    }
                    MainTab.CONTACTS -> {
                        // A swipe and the screen's own back action both return to Chats.
                        SwipeBackContainer(onBack = { tab = "CHATS" }, enabled = true) {
                            SearchScreen(
                                onOpenChat = onContactChat,
                                onBack = { tab = "CHATS" },
                                title = "Контакты",
                                embedded = true,
                                bottomBarAware = true,
                            )
                        }
                    }
                    MainTab.CLIPS -> {
                        // ClipsScreen reports immersive mode up through the callback, and
                        // isTabVisible passes the inverse back down.
                        ClipsScreen(
                            onMainTabBarVisibilityChange = { immersive ->
                                clipsImmersive = immersive
                            },
                            isTabVisible = !clipsImmersive,
                            onOpenChats = { tab = "CHATS" },
                        )
                    }
                    MainTab.QPAY -> {}
                    MainTab.CALLS -> {
                        SwipeBackContainer(onBack = { tab = "CHATS" }, enabled = true) {
                            CallsScreen(
                                bottomBarAware = true,
                                onBack = { tab = "CHATS" },
                            )
                        }
                    }
                    MainTab.SETTINGS -> {
                        SwipeBackContainer(onBack = { tab = "CHATS" }, enabled = true) {
                            SettingsScreen(
                                authViewModel = authViewModel,
                                onLogout = onLogout,
                                onBack = { tab = "CHATS" },
                                onEditProfile = onEditProfile,
                                onPrivacy = onPrivacy,
                                onNotifications = onNotifications,
                                onTheme = onTheme,
                                onDataStorage = onDataStorage,
                                onAbout = onAbout,
                                onSessions = onSessions,
                                onChatAppearance = onChatAppearance,
                                onAccent = onAccent,
                                onWallpaper = onWallpaper,
                                onLanguage = onLanguage,
                                onAppLock = onAppLock,
                                onOpenGallery = onOpenGallery,
                                onContactSupport = onContactSupport,
                                onModerator = onModerator,
                                onFavorites = onFavoritesClick,
                                onBlocked = onBlocked,
                                onTwoFactor = onTwoFactor,
                                onDeleteAccount = onDeleteAccount,
                                onReplayOnboarding = { showOnboardTour = true },
                                embedded = true,
                                isTabVisible = true,
                            )
                        }
                    }
                    MainTab.PROFILE -> {
                        // Remembered inside the PROFILE branch, so it resets to false whenever the
                        // Profile tab leaves composition.
                        var showProfileCosmetics by remember { mutableStateOf(false) }
                        Box(Modifier.fillMaxSize()) {
                            // Back is handled in two steps: the first closes the cosmetics overlay
                            // if it is open, and the next returns to Chats.
                            SwipeBackContainer(
                                onBack = {
                                    if (showProfileCosmetics) {
                                        showProfileCosmetics = false
                                    } else {
                                        tab = "CHATS"
                                    }
                                },
                                enabled = true,
                            ) {
                                EditProfileScreen(
                                    authViewModel = authViewModel,
                                    onBack = { tab = "CHATS" },
                                    embedded = true,
                                    isTabVisible = true,
                                    onOpenCosmetics = { showProfileCosmetics = true },
                                )
                            }
                            // Drawn after EditProfileScreen in the same Box, so it covers it.
                            if (showProfileCosmetics) {
                                ProfileCosmeticsScreen(
                                    authViewModel = authViewModel,
                                    onBack = { showProfileCosmetics = false },
                                    embedded = true,
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
        // The banner needs a non-null offer and is suppressed during a call, during immersive
        // Clips and on the Chats tab.
        apkOffer?.let { offer ->
            if (!inCall && !clipsImmersive && selected != MainTab.CHATS) {
                ApkUpdateTorpedoBanner(
                    dto = offer,
                    state = apkDownloadState,
                    onDownload = {
                        if (apkDownloadState is UpdateDownloadUiState.Paused) {
                            apkUpdateOfferVm.resumeDownload(context)
                        } else {
                            apkUpdateOfferVm.startDownload(context)
                        }
                    },
                    onDismiss = { apkUpdateOfferVm.dismiss() },
                    onInstall = { apkUpdateOfferVm.installReady(context, mainActivity) },
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .zIndex(40f),
                )
            }
        }
        // The bar is removed while Clips is immersive, which is why leaving Clips resets that
        // flag.
        if (!clipsImmersive) {
            GlassBottomBar(
                selected = selected,
                onSelect = {
                    if (starsSheetOpen) {
                        // The stars sheet is closed first by clearing the flag and then asking for
                        // dismissal, and only then is the tab switched.
                        StarsBalanceStore.setSheetOpen(false)
                        StarsBalanceStore.requestDismissSheet()
                    }
                    tab = it.name
                },
                unreadChats = totalUnread,
                profileName = user?.displayName ?: "?",
                profileAvatarUrl = user?.avatarUrl,
                profileAvatarFrame = user?.avatarFrame,
                onQpayLongPress = { showWalletQuickSheet = true },
                hazeState = hazeState,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Opened by a long press on the QPay bar item. Each action gets walletQuickState so it can
        // close the sheet.
        if (showWalletQuickSheet) {
            GlassCapsuleSheet(
                onDismiss = { showWalletQuickSheet = false },
                title = "Кошелёк QPay",
            ) {
                // The first three actions name the QPay page, bump the reload key and reopen QPay fresh.
                GlassSheetAction("Баланс / история", onClick = QpayHistoryQuickAction(walletQuickState, qpayReloadState, tabState))
                GlassSheetAction("Сканировать QR", onClick = QpayScanQuickAction(walletQuickState, qpayReloadState, tabState))
                GlassSheetAction("Пополнить", onClick = QpayTopUpQuickAction(walletQuickState, qpayReloadState, tabState))
                // Gets no reload state, so this action opens QPay without bumping the reload key.
                GlassSheetAction("Открыть QPay", onClick = OpenQpayQuickAction(walletQuickState, tabState))
                // Gets only the sheet state, so cancelling just closes the sheet.
                GlassSheetAction("Отмена", onClick = HideQpayQuickAction(walletQuickState), cancel = true)
            }
        }

        // The host is always composed and shown through the visible flag. openStars switches to
        // Chats before asking for the stars sheet. openQubi opens the first loaded chat that has a
        // member with username "qubi" (ignoring case) or whose title contains one of the two
        // names. If chats are not loaded yet or nothing matches, it only goes to Chats.
        OnboardTourHost(
            visible = showOnboardTour,
            actions = OnboardActions(
                openStars = {
                    tab = "CHATS"
                    StarsBalanceStore.requestOpenSheet()
                },
                openQubi = {
                    val arta = chats.firstOrNull { chat ->
                        chat.members.any { it.username.equals("qubi", ignoreCase = true) } ||
                            (chat.title ?: "").contains("НейроМозг", ignoreCase = true) ||
                            (chat.title ?: "").contains("Qubi", ignoreCase = true)
                    }
                    if (arta != null) {
                        // A chat with a null title is opened under the fallback title.
                        onChatClick(arta.id, arta.title ?: "НейроМозг", arta.type)
                    } else {
                        tab = "CHATS"
                    }
                },
                openQpay = { tab = "QPAY" },
                openClips = { tab = "CLIPS" },
                openCosmetics = { tab = "PROFILE" },
            ),
            onDismiss = { showOnboardTour = false },
        )
    }
}
