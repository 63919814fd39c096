package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

// The privacy page's callbacks, in PrivacySettingsScreen's order: back, blocked, sessions,
// two-factor, app lock. privacyBack is the Backable's own pop.

internal fun privacyBack(navController: NavHostController): () -> Unit = { navController.popBackStack() }

internal fun privacyPopBack(navController: NavHostController): () -> Unit = { navController.popBackStack() }

internal fun privacyOpenBlocked(navController: NavHostController, rootView: View): () -> Unit = OpenBlocked(navController, rootView)

internal fun privacyOpenSessions(navController: NavHostController, rootView: View): () -> Unit =
    PushSessionsSettingsAction(navController, rootView)

internal fun privacyOpenTwoFactor(navController: NavHostController, rootView: View): () -> Unit = OpenTwoFactor(navController, rootView)

internal fun privacyOpenAppLock(navController: NavHostController, rootView: View): () -> Unit =
    PushAppLockSettingsAction(navController, rootView)
