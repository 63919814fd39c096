/*
 * Destination body for email code verification that passes Backable an EmailCodeVerifyBack and an
 * EmailCodeVerifyContent, forwarding the authVm given at construction so the screen uses that same
 * instance.
 */
package com.wellalix.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.wellalix.app.ui.auth.AuthViewModel

internal class EmailCodeVerifyRoute(
    private val navController: NavHostController,
    private val authVm: AuthViewModel
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // EmailCodeVerifyContent takes authVm first, the reverse of this class's constructor
        // order.
        Backable(EmailCodeVerifyBack(navController), EmailCodeVerifyContent(authVm, navController))
    }
}
