package com.wellalix.app.ui

import android.view.View
import androidx.navigation.NavHostController

// The privacy page's callbacks, in PrivacySettingsScreen's order: back, blocked, sessions,
// two-factor, app lock. backAction is the Backable's own pop.

internal fun backAction(navController: NavHostController): () -> Unit = { navController.popBackStack() }

internal fun privacyAction1(navController: NavHostController): () -> Unit = { navController.popBackStack() }

internal fun privacyAction2(navController: NavHostController, rootView: View): () -> Unit = OpenBlocked(navController, rootView)

internal fun privacyAction3(navController: NavHostController, rootView: View): () -> Unit =
    PushSessionsSettingsAction(navController, rootView)

internal fun privacyAction4(navController: NavHostController, rootView: View): () -> Unit = OpenTwoFactor(navController, rootView)

internal fun privacyAction5(navController: NavHostController, rootView: View): () -> Unit =
    PushAppLockSettingsAction(navController, rootView)
