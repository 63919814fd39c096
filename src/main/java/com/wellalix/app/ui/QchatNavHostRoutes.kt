/*
 * Provides one composable per navigation destination, called from QchatNavHost, which either
 * forwards to a route object of this package or builds the screen directly with its callbacks.
 * Route arguments come from the current back-stack entry, obtained through
 * LocalViewModelStoreOwner. Titles and labels travel through ChatNavArgs keyed by id. The caller
 * stores them with a put call before navigate, and the destination reads them back by the id
 * parsed from its route. Almost every destination is wrapped in Backable with a pop action, and
 * the screen's own onBack gets a second, separate pop on the same controller.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.ui.auth.AuthScreen
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.gallery.GalleryApiEntryPoint
import com.wellalix.app.ui.gallery.ProfileGalleryScreen
import com.wellalix.app.ui.group.CreateGroupScreen
import com.wellalix.app.ui.group.GroupInfoScreen
import com.wellalix.app.ui.main.MainShell
import com.wellalix.app.ui.moderator.ModeratorChatScreen
import com.wellalix.app.ui.moderator.ModeratorScreen
import com.wellalix.app.ui.moderator.ModeratorUserScreen
import com.wellalix.app.ui.onboard.OnboardTourHost
import com.wellalix.app.ui.settings.EditProfileScreen
import com.wellalix.app.ui.settings.ProfileCosmeticsScreen
import com.wellalix.app.ui.settings.SessionsScreen
import com.wellalix.app.ui.settings.SettingsScreen
import com.wellalix.app.ui.splash.SplashScreen
import com.wellalix.app.ui.stories.CreateStoryScreen
import com.wellalix.app.ui.stories.StoryViewerScreen
import dagger.hilt.android.EntryPointAccessors

// The route wrappers that QchatNavHost calls inside composable(...) { }: each one hands its
// destination to the route body of this package (…Route, …Destination, …Entry) or, where no body
// exists, to the screen with the Open…/Push… actions.

/** The destination's back-stack entry: NavHost provides it as the ViewModelStoreOwner. */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

/** The moderator screens take the API itself; it comes from the app's graph. */
@Composable
private fun rememberQchatApi(): QchatApi {
    val context = LocalContext.current
    // remember has no keys, so the entry-point lookup runs once per time this destination enters
    // composition, using the context seen at that first run.
    return remember {
        // Going through applicationContext means the lookup is made on the Application rather than
        // on an Activity context.
        EntryPointAccessors.fromApplication(context.applicationContext, GalleryApiEntryPoint::class.java).qchatApi()
    }
}

/**
 * Each call builds a new lambda, so a Backable and its screen never share an instance. Both pop
 * the top entry of the same controller, and popBackStack's Boolean result is dropped.
 */
private fun popBack(navController: NavHostController): () -> Unit = { navController.popBackStack() }

/**
 * SplashScreen chooses the route string from isLoggedIn, which may be null, and this wrapper only
 * performs the navigation.
 */
@Composable
internal fun splashScreen(isLoggedIn: Boolean?, navController: NavHostController) {
    // Splash leaves the stack, so back from main or auth closes the app.
    SplashScreen(isLoggedIn) { route -> navController.navigate(route) { popUpTo("splash") { inclusive = true } } }
}

@Composable
internal fun authScreen(authVm: AuthViewModel, navController: NavHostController, view: View) {
    // The forgot and email_verify routes are pushed through push with the view, and login switches
    // to main with the shared NavigateToMainOptions.
    AuthScreen(
        viewModel = authVm,
        onLoggedIn = { navController.navigate("main", NavigateToMainOptions) },
        onForgotPassword = { push(navController, view, "forgot") },
        onEmailCodeSent = { push(navController, view, "email_verify") },
    )
}

/**
 * As an extension on AnimatedContentScope it can pass this as the scope the route body expects,
 * together with the entry from currentEntry().
 */
@Composable
internal fun AnimatedContentScope.emailVerifyScreen(navController: NavHostController, authVm: AuthViewModel) =
    EmailCodeVerifyRoute(navController, authVm)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.forgotScreen(navController: NavHostController, authVm: AuthViewModel, view: View) =
    ForgotPasswordDestination(navController, authVm, view)(this, currentEntry())

/**
 * resetPasswordRoute returns a lambda with receiver, and calling it as (this, entry) passes the
 * scope as the receiver and the entry as the argument.
 */
@Composable
internal fun AnimatedContentScope.resetScreen(navController: NavHostController, authVm: AuthViewModel) =
    resetPasswordRoute(navController, authVm)(this, currentEntry())

@Composable
internal fun mainScreen(authVm: AuthViewModel, navController: NavHostController, view: View) {
    // MainShell receives the same privacy route string as settingsScreen, but some targets are
    // built from other action classes here. Examples are OpenChatAppearance instead of
    // PushChatAppearanceAction, and NavigateToAuthFromRootAction instead of NavigateToAuth.
    MainShell(
        authViewModel = authVm,
        onChatClick = OpenChatAction(navController, view),
        onChatInfoClick = OpenChatInfoAction(navController, view),
        onCreateGroupClick = { push(navController, view, "create_group") },
        onCreateChannelClick = { push(navController, view, "create_channel") },
        onStoryClick = { userId, name -> openStory(view, navController, userId, name) },
        onCreateStory = { push(navController, view, "create_story") },
        onFavoritesClick = OpenFavorites(navController, view),
        onEditProfile = OpenProfile(navController, view),
        onPrivacy = { push(navController, view, "settings/privacy") },
        onNotifications = PushNotificationsSettingsAction(navController, view),
        onTheme = PushThemeSettingsAction(navController, view),
        onChatAppearance = OpenChatAppearance(navController, view),
        onAccent = OpenAccent(navController, view),
        onWallpaper = OpenWallpaper(navController, view),
        onDataStorage = PushDataSettingsAction(navController, view),
        onAbout = PushAboutSettingsAction(navController, view),
        onSessions = PushSessionsSettingsAction(navController, view),
        onLanguage = OpenLanguage(navController, view),
        onAppLock = OpenAppLock(navController, view),
        onOpenGallery = OpenGalleryAction(navController, view),
        onLogout = NavigateToAuthFromRootAction(navController),
        onContactChat = OpenPrivateChatAction(navController, view),
        onContactSupport = OpenChat(navController, view),
        onModerator = OpenModerator(navController, view),
        onBlocked = OpenBlocked(navController, view),
        onTwoFactor = OpenTwoFactor(navController, view),
        onDeleteAccount = OpenDeleteAccount(navController, view),
    )
}

@Composable
internal fun AnimatedContentScope.chatScreen(navController: NavHostController, view: View) =
    ChatEntry(currentEntry(), navController, view)

@Composable
internal fun chatInfoScreen(navController: NavHostController, view: View) {
    val entry = currentEntry()
    // Bundle.getLong returns 0 for a missing key, so the elvis only covers a null bundle, and
    // either way a missing chatId becomes 0.
    val chatId = entry.arguments?.getLong("chatId") ?: 0L
    // getString returns null for a missing key, so "private" applies both when the bundle is null
    // and when it lacks "type".
    val chatType = entry.arguments?.getString("type") ?: "private"
    Backable(onBack = popBack(navController)) {
        // The title is whatever ChatNavArgs holds for this chatId, which depends on a put made
        // before the navigation.
        GroupInfoScreen(
            chatId = chatId,
            title = ChatNavArgs.chatTitle(chatId),
            chatType = chatType,
            onBack = popBack(navController),
            // Left or deleted: the chat under the info screen is gone too, so back to main.
            onLeft = { navController.popBackStack("main", false) },
            onOpenSecretChat = { id, title -> openChat(navController, view, id, title, "secret") },
            onOpenGallery = OpenGallery(navController, view),
        )
    }
}

/**
 * JoinChannelEntry reads the "token" argument itself from the entry passed here.
 */
@Composable
internal fun AnimatedContentScope.joinChannelScreen(navController: NavHostController, view: View) =
    JoinChannelEntry(navController, view)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.searchScreen(navController: NavHostController, view: View) =
    SearchEntry(navController, view)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.createGroupScreen(navController: NavHostController, view: View) =
    GroupCreateEntry(navController, view)(this, currentEntry())

/**
 * The group-creation screen is reused in "channel" mode, with GroupEntryPopBack for Backable and
 * GroupCreatePopBack for the screen's own back.
 */
@Composable
internal fun createChannelScreen(navController: NavHostController, view: View) {
    Backable(onBack = GroupEntryPopBack(navController)) {
        CreateGroupScreen(
            mode = "channel",
            onCreated = GroupCreateOpenTyped(navController, view),
            onBack = GroupCreatePopBack(navController),
        )
    }
}

@Composable
internal fun storyViewerScreen(navController: NavHostController, view: View) {
    Backable(onBack = popBack(navController)) {
        // Opening a chat from a story always uses the "private" type, whatever the chat.
        StoryViewerScreen(
            onBack = popBack(navController),
            onOpenChat = { chatId, userName -> openChat(navController, view, chatId, userName, "private") },
        )
    }
}

@Composable
internal fun createStoryScreen(navController: NavHostController) {
    // onPublished is the same pop as back, so publishing a story returns to the entry below this
    // one.
    Backable(onBack = popBack(navController)) {
        CreateStoryScreen(onBack = popBack(navController), onPublished = popBack(navController))
    }
}

@Composable
internal fun AnimatedContentScope.favoritesScreen(navController: NavHostController, view: View) =
    FavoritesRoute(navController, view)(this, currentEntry())

/**
 * rememberSaveable keeps the guide flag across recreation of this destination, such as a
 * configuration change.
 */
@Composable
internal fun settingsScreen(navController: NavHostController, authVm: AuthViewModel, view: View) {
    // The onboarding guide replayed from settings.
    val showGuide = rememberSaveable { mutableStateOf(false) }
    Backable(onBack = SettingsRouteBack(navController)) {
        SettingsScreen(
            authViewModel = authVm,
            onLogout = NavigateToAuth(navController),
            onBack = SettingsBack(navController),
            onEditProfile = OpenProfile(navController, view),
            onPrivacy = { push(navController, view, "settings/privacy") },
            onNotifications = PushNotificationsSettingsAction(navController, view),
            onTheme = PushThemeSettingsAction(navController, view),
            onDataStorage = PushDataSettingsAction(navController, view),
            onAbout = PushAboutSettingsAction(navController, view),
            onSessions = PushSessionsSettingsAction(navController, view),
            onChatAppearance = PushChatAppearanceAction(navController, view),
            onAccent = PushAccentSettingsAction(navController, view),
            onWallpaper = PushWallpaperSettingsAction(navController, view),
            onLanguage = PushLanguageSettingsAction(navController, view),
            onAppLock = PushAppLockSettingsAction(navController, view),
            onOpenGallery = OpenGallery(navController, view),
            onContactSupport = OpenChat(navController, view),
            onModerator = OpenModerator(navController, view),
            onFavorites = OpenFavorites(navController, view),
            onBlocked = OpenBlocked(navController, view),
            onTwoFactor = OpenTwoFactor(navController, view),
            onDeleteAccount = OpenDeleteAccount(navController, view),
            onReplayOnboarding = ShowGuideOn(showGuide),
        )
    }
    // OnboardTourHost sits after Backable, not inside it, and reads showGuide.value, so it
    // recomposes whenever the flag changes.
    OnboardTourHost(visible = showGuide.value, onDismiss = ShowGuideOff(showGuide))
}

@Composable
internal fun moderatorScreen(navController: NavHostController) {
    // All three moderator screens take the same API object through rememberQchatApi.
    val api = rememberQchatApi()
    Backable(onBack = popBack(navController)) {
        // Each navigation stores its labels first, so the target can read them by id. Clicking
        // user 42 stores its displayName and then navigates to "moderator_user/42".
        ModeratorScreen(
            api = api,
            onBack = popBack(navController),
            onUserClick = { user ->
                ChatNavArgs.putModeratorUserLabel(user.id, user.displayName)
                navController.navigate("moderator_user/${user.id}")
            },
            onOpenModChat = { userId, userLabel, chatId, chatTitle ->
                ChatNavArgs.putModeratorUserLabel(userId, userLabel)
                ChatNavArgs.putChatTitle(chatId, chatTitle)
                navController.navigate("moderator_chat/$userId/$chatId")
            },
        )
    }
}

@Composable
internal fun moderatorUserScreen(navController: NavHostController) {
    val api = rememberQchatApi()
    // A null bundle or missing key gives userId 0, and the label lookup then uses 0 as its key.
    val userId = currentEntry().arguments?.getLong("userId") ?: 0L
    Backable(onBack = popBack(navController)) {
        // For userId 7 and chat 15, onChatClick stores the title for 15 and then navigates to
        // "moderator_chat/7/15".
        ModeratorUserScreen(
            api = api,
            userId = userId,
            userLabel = ChatNavArgs.moderatorUserLabel(userId),
            onBack = popBack(navController),
            onChatClick = { chatId, title ->
                ChatNavArgs.putChatTitle(chatId, title)
                navController.navigate("moderator_chat/$userId/$chatId")
            },
        )
    }
}

@Composable
internal fun moderatorChatScreen(navController: NavHostController) {
    val api = rememberQchatApi()
    // The arguments are read once, and both ids come from that same bundle, each defaulting to 0.
    val args = currentEntry().arguments
    val userId = args?.getLong("userId") ?: 0L
    val chatId = args?.getLong("chatId") ?: 0L
    Backable(onBack = popBack(navController)) {
        // The user label and the chat title are both looked up in ChatNavArgs by the ids parsed
        // from the route.
        ModeratorChatScreen(
            api = api,
            userId = userId,
            chatId = chatId,
            userLabel = ChatNavArgs.moderatorUserLabel(userId),
            chatTitle = ChatNavArgs.chatTitle(chatId),
            onBack = popBack(navController),
        )
    }
}

@Composable
internal fun AnimatedContentScope.chatAppearanceScreen(navController: NavHostController, view: View) =
    ChatAppearanceRoute(navController, view)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.accentScreen(navController: NavHostController) =
    AccentColorRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.wallpaperScreen(navController: NavHostController) =
    ChatWallpaperRoute(navController)(this, currentEntry())

@Composable
internal fun sessionsScreen(navController: NavHostController) {
    // SessionsBack and SessionsPopBack are separate classes, but each pops one entry of the same
    // controller.
    Backable(onBack = SessionsBack(navController)) { SessionsScreen(onBack = SessionsPopBack(navController)) }
}

@Composable
internal fun profileScreen(navController: NavHostController, authVm: AuthViewModel, view: View) {
    Backable(onBack = popBack(navController)) {
        // isTabVisible is false here, which sets this standalone profile page apart from the tab
        // use of EditProfileScreen. Cosmetics are pushed as a nested settings route.
        EditProfileScreen(
            authViewModel = authVm,
            onBack = popBack(navController),
            isTabVisible = false,
            onOpenCosmetics = { push(navController, view, "settings/profile/cosmetics") },
        )
    }
}

@Composable
internal fun cosmeticsScreen(authVm: AuthViewModel, navController: NavHostController) {
    Backable(onBack = popBack(navController)) {
        ProfileCosmeticsScreen(authViewModel = authVm, onBack = popBack(navController))
    }
}

@Composable
internal fun profileGalleryScreen(navController: NavHostController) {
    val userId = currentEntry().arguments?.getLong("userId") ?: 0L
    Backable(onBack = popBack(navController)) {
        // The arguments are positional: user id, the gallery title that ChatNavArgs stores for
        // that id, and the back action.
        ProfileGalleryScreen(userId, ChatNavArgs.galleryTitle(userId), popBack(navController))
    }
}

/**
 * PrivacySettingsDestination builds the privacy page with the callbacks from
 * PrivacySettingsActions.
 */
@Composable
internal fun AnimatedContentScope.privacyScreen(navController: NavHostController, view: View) =
    PrivacySettingsDestination(navController, view)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.deleteAccountScreen(navController: NavHostController, authVm: AuthViewModel) =
    DeleteAccountDestination(navController, authVm)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.legalPrivacyScreen(navController: NavHostController) =
    PrivacyPolicyDestination(navController)(this, currentEntry())

/**
 * LegalTermsRoute is a class with an invoke operator, so it is constructed and then called with
 * the scope and entry in one expression.
 */
@Composable
internal fun AnimatedContentScope.legalTermsScreen(navController: NavHostController) =
    LegalTermsRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.twoFactorScreen(navController: NavHostController) =
    TwoFactorSettingsRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.languageScreen(navController: NavHostController) =
    LanguageRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.appLockScreen(navController: NavHostController) =
    AppLockSettingsRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.blockedScreen(navController: NavHostController) =
    BlockedUsersRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.notificationsScreen(navController: NavHostController) =
    NotificationSettingsRoute(navController)(this, currentEntry())

@Composable
internal fun AnimatedContentScope.themeScreen(navController: NavHostController) =
    ThemeSettingsRoute(navController)(this, currentEntry())

/**
 * DataStorageRoute is a function that returns a lambda with receiver, and it is called the same
 * way as the class-based routes.
 */
@Composable
internal fun AnimatedContentScope.dataScreen(navController: NavHostController) =
    DataStorageRoute(navController)(this, currentEntry())

/**
 * AboutRoute also takes the view, which the other settings routes in this run do not.
 */
@Composable
internal fun AnimatedContentScope.aboutScreen(navController: NavHostController, view: View) =
    AboutRoute(navController, view)(this, currentEntry())
