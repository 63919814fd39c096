package com.wellalix.app.ui

import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.wellalix.app.MainActivity
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.components.IncomingShareHost
import com.wellalix.app.ui.components.SwipeBackContainer
import com.wellalix.app.ui.components.SwipeBackGate
import com.wellalix.app.ui.components.SwipeBackPeek

/** Whether destinations wrapped in [Backable] react to the edge-swipe back gesture. */
val LocalSwipeBackEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

@Composable
internal fun Backable(onBack: () -> Unit, content: @Composable () -> Unit) {
    // Read from the composition, so an ancestor can switch the gesture off for a whole subtree.
    val enabled = LocalSwipeBackEnabled.current
    SwipeBackContainer(onBack, enabled, true) { content() }
}

@Composable
fun QchatNavHost() {
    val navController = rememberNavController()
    val authVm: AuthViewModel = hiltViewModel()
    val context = LocalContext.current
    // The host activity carries pending open-chat / open-story / join requests.
    val activity = context as? MainActivity
    // Root view, used to snapshot the current screen for swipe-back peeks.
    val view = LocalView.current

    // Null means login state is still unknown. The effects below act only on true.
    val isLoggedIn by authVm.isLoggedIn.collectAsState(initial = null)
    // With no MainActivity host the keys stay 0 and every effect exits at the activity check, so
    // no pending request is ever consumed.
    val openChatSignal = activity?.openChatSignal ?: 0
    val openStorySignal = activity?.openStorySignal ?: 0
    // Invite tap fires "open join_channel/{token}".
    val joinTokenSignal = activity?.joinTokenSignal ?: 0
    val backStack by navController.currentBackStackEntryAsState()
    // This is the route pattern, such as "chat/{chatId}/{type}", which is why the prefix checks
    // below compare against "chat/" and "story_viewer/".
    val current = backStack?.destination?.route

    // Re-arm the edge-swipe gate on every route change.
    LaunchedEffect(current) {
        // Each new destination starts with the gesture gate re-armed, whatever the previous screen
        // left it in.
        SwipeBackGate.reset()
    }

    // Pending open-chat request: wait for login, skip the auth screens,
    // then open the requested chat.
    LaunchedEffect(openChatSignal, isLoggedIn, current) {
        if (isLoggedIn != true) return@LaunchedEffect
        val route = current ?: return@LaunchedEffect
        // Requests are never consumed on these screens, so they survive until login completes.
        if (route in setOf("splash", "auth", "forgot", "reset", "email_verify")) return@LaunchedEffect
        val act = activity ?: return@LaunchedEffect
        // Only peek here, because the request must stay queued across the detour to main.
        if (!act.hasPendingOpenChat()) return@LaunchedEffect
        // If we're not inside a chat already, drive the user back to
        // main first. The matching chat will be opened on the next
        // run of this effect (the navigation changes current).
        if (route != "main" && !route.startsWith("chat/")) {
            // Dropping splash from the back stack means Back from main does not return to splash.
            navController.navigate("main") {
                launchSingleTop = true
                popUpTo("splash") { inclusive = true }
            }
            // The new route re-runs this effect, which then reaches the consume step.
            return@LaunchedEffect
        }
        // Consuming clears the request, so later route changes do not reopen it.
        val target = act.consumeOpenChat() ?: return@LaunchedEffect
        // Drop the focus-composer flag into the side-channel slot before
        // the push, so the chat screen can pick it up when it mounts.
        if (target.focusComposer) {
            ChatNavArgs.requestFocusComposer(target.chatId)
        }
        // Ask the chat screen to scroll to the requested message.
        if (target.messageId > 0L) {
            ChatNavArgs.requestScrollToMessage(target.chatId, target.messageId)
        }
        openChat(navController, view, target.chatId, target.title, target.type)
    }

    // Pending open-story request.
    LaunchedEffect(openStorySignal, isLoggedIn, current) {
        if (isLoggedIn != true) return@LaunchedEffect
        val route = current ?: return@LaunchedEffect
        if (route in setOf("splash", "auth", "forgot", "reset", "email_verify")) return@LaunchedEffect
        val act = activity ?: return@LaunchedEffect
        // Unlike the chat effect, the request is consumed before any detour. Main and the viewer
        // are therefore both pushed in this same run, with the viewer on top.
        val target = act.consumeOpenStory() ?: return@LaunchedEffect
        // If elsewhere, drive the user back to main first.
        if (route != "main" && !route.startsWith("story_viewer/")) {
            navController.navigate("main") {
                launchSingleTop = true
                popUpTo("splash") { inclusive = true }
            }
        }
        openStory(view, navController, target.userId, target.userName)
    }

    // An invite deep link tapped. Open the join-confirmation screen.
    LaunchedEffect(joinTokenSignal, isLoggedIn, current) {
        if (isLoggedIn != true) return@LaunchedEffect
        val route = current ?: return@LaunchedEffect
        if (route in setOf("splash", "auth", "forgot", "reset", "email_verify")) return@LaunchedEffect
        val act = activity ?: return@LaunchedEffect
        val token = act.consumeJoinToken() ?: return@LaunchedEffect
        // Capture before navigating so the peek shows the screen being left, not the join screen.
        capturePeek(view)
        navController.navigate("join_channel/$token") {
            launchSingleTop = true
        }
    }

    // Incoming share: once a chat is picked, open it.
    IncomingShareHost(isLoggedIn == true) { chatId: Long, title: String, type: String ->
        openChat(navController, view, chatId, title, type)
    }

    // Splash is the entry point. Every path that leaves it via push's default or the open-chat
    // detour removes it from the stack.
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            splashScreen(isLoggedIn, navController)
        }
        composable("auth") {
            authScreen(authVm, navController, view)
        }
        composable("email_verify") {
            emailVerifyScreen(navController, authVm)
        }
        composable("forgot") {
            forgotScreen(navController, authVm, view)
        }
        composable("reset") {
            resetScreen(navController, authVm)
        }
        composable("main") {
            mainScreen(authVm, navController, view)
        }
        composable(
            "chat/{chatId}/{type}",
            arguments = listOf(
                navArgument("chatId") { type = NavType.LongType },
                navArgument("type") { type = NavType.StringType },
            ),
        ) {
            chatScreen(navController, view)
        }
        composable(
            "chat_info/{chatId}/{type}",
            arguments = listOf(
                navArgument("chatId") { type = NavType.LongType },
                navArgument("type") { type = NavType.StringType },
            ),
        ) {
            chatInfoScreen(navController, view)
        }
        composable(
            "join_channel/{token}",
            arguments = listOf(navArgument("token") { type = NavType.StringType }),
        ) { joinChannelScreen(navController, view) }
        composable("search") {
            searchScreen(navController, view)
        }
        composable("create_group") {
            createGroupScreen(navController, view)
        }
        composable("create_channel") {
            createChannelScreen(navController, view)
        }
        composable(
            "story_viewer/{userId}",
            arguments = listOf(navArgument("userId") { type = NavType.LongType }),
        ) {
            storyViewerScreen(navController, view)
        }
        composable("create_story") { createStoryScreen(navController) }
        composable("favorites") {
            favoritesScreen(navController, view)
        }
        composable("settings") {
            settingsScreen(navController, authVm, view)
        }
        composable("moderator") {
            moderatorScreen(navController)
        }
        composable(
            "moderator_user/{userId}",
            arguments = listOf(navArgument("userId") { type = NavType.LongType }),
        ) {
            moderatorUserScreen(navController)
        }
        composable(
            "moderator_chat/{userId}/{chatId}",
            arguments = listOf(
                navArgument("userId") { type = NavType.LongType },
                navArgument("chatId") { type = NavType.LongType },
            ),
        ) {
            moderatorChatScreen(navController)
        }
        composable("settings/chat_appearance") {
            chatAppearanceScreen(navController, view)
        }
        composable("settings/accent") {
            accentScreen(navController)
        }
        composable("settings/wallpaper") {
            wallpaperScreen(navController)
        }
        composable("settings/sessions") {
            sessionsScreen(navController)
        }
        composable("settings/profile") {
            profileScreen(navController, authVm, view)
        }
        composable("settings/profile/cosmetics") {
            cosmeticsScreen(authVm, navController)
        }
        composable(
            "profile_gallery/{userId}",
            arguments = listOf(navArgument("userId") { type = NavType.LongType }),
        ) {
            profileGalleryScreen(navController)
        }
        composable("settings/privacy") {
            privacyScreen(navController, view)
        }
        composable("settings/delete_account") {
            deleteAccountScreen(navController, authVm)
        }
        composable("settings/legal/privacy") { legalPrivacyScreen(navController) }
        composable("settings/legal/terms") { legalTermsScreen(navController) }
        composable("settings/two_factor") {
            twoFactorScreen(navController)
        }
        composable("settings/language") {
            languageScreen(navController)
        }
        composable("settings/app_lock") {
            appLockScreen(navController)
        }
        composable("settings/blocked") {
            blockedScreen(navController)
        }
        composable("settings/notifications") {
            notificationsScreen(navController)
        }
        composable("settings/theme") {
            themeScreen(navController)
        }
        composable("settings/data") { dataScreen(navController) }
        composable("settings/about") { aboutScreen(navController, view) }
    }
}

/** Snapshot the current parent screen into [SwipeBackPeek] so the
 *  destination's Backable can paint it behind itself on drag. */
internal fun capturePeek(view: View) {
    SwipeBackPeek.capture(view)
}

internal fun push(
    controller: NavHostController,
    view: View,
    route: String,
    block: NavOptionsBuilder.() -> Unit = { popUpTo("splash") { inclusive = true } },
) {
    capturePeek(view)
    controller.navigate(route, block)
}

/** Open a chat, replacing the current chat screen if one is on top. */
internal fun openChat(
    controller: NavHostController,
    view: View,
    chatId: Long,
    title: String,
    type: String = "private",
    avatar: String? = null,
) {
    // Strip everything but letters, digits and '_' so the type cannot add path segments or a query
    // to the route. For example, "group/x" becomes "groupx", and "!!" filters to blank and falls
    // back to "private".
    val safeType = type.filter { it.isLetterOrDigit() || it == '_' }.ifBlank { "private" }
    // Side-channel args so the chat screen can caption the header
    // without encoding them into the route.
    ChatNavArgs.putChatTitle(chatId, title)
    if (avatar != null) {
        ChatNavArgs.putChatAvatar(chatId, avatar)
    }
    // Title and avatar travel through ChatNavArgs, so only the id and the sanitised type appear in
    // the route.
    val target = "chat/$chatId/$safeType"
    // If we're already on a chat route, pop that chat off the stack
    // before pushing the new one.
    val current = controller.currentBackStackEntry?.destination?.route
    // destination.route holds the registered pattern, not the filled-in path, so any open chat
    // matches this literal. Popping it first keeps chats from stacking on top of each other.
    if (current == "chat/{chatId}/{type}") {
        controller.popBackStack()
    }
    capturePeek(view)
    // navigate throws when the route matches no destination. The failure is logged and the chat is
    // retried once with the "private" type, and any second failure is swallowed.
    val result = runCatching {
        controller.navigate(target) { launchSingleTop = true }
    }
    result.onFailure { err ->
        Log.e("QchatNav", "navigate chat failed: $target", err)
        runCatching {
            controller.navigate("chat/$chatId/private") { launchSingleTop = true }
        }
    }
}

/** Push the story viewer for a given user. Saves the user name to
 *  [ChatNavArgs] so the viewer can render the header. */
internal fun openStory(view: View, controller: NavHostController, userId: Long, userName: String) {
    ChatNavArgs.putStoryName(userId, userName)
    capturePeek(view)
    // Passing a block replaces the default popUpTo, so the story viewer sits on top of the current
    // stack.
    push(controller, view, "story_viewer/$userId") { launchSingleTop = true }
}

/** Push the chat info screen. */
internal fun openChatInfo(
    controller: NavHostController,
    view: View,
    chatId: Long,
    title: String,
    type: String,
    avatar: String? = null,
) {
    val safeType = type.filter { it.isLetterOrDigit() || it == '_' }.ifBlank { "private" }
    ChatNavArgs.putChatTitle(chatId, title)
    ChatNavArgs.putChatAvatar(chatId, avatar)
    push(controller, view, "chat_info/$chatId/$safeType")
}

/** Push the profile gallery for [userId]. */
internal fun openGallery(
    controller: NavHostController,
    view: View,
    userId: Long,
    title: String,
) {
    ChatNavArgs.putGalleryTitle(userId, title)
    push(controller, view, "profile_gallery/$userId")
}
