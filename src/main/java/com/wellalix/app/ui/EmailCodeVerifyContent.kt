/*
 * Renders EmailCodeVerifyScreen with the shared authVm, a success callback that navigates to main
 * while popping up to auth inclusively, and a pop-back callback.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.auth.AuthViewModel
import com.wellalix.app.ui.auth.EmailCodeVerifyScreen

internal class EmailCodeVerifyContent(
    private val authVm: AuthViewModel,
    private val navController: NavHostController
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The success callback ignores its Boolean, so both register and sign-in results land on
        // main.
        EmailCodeVerifyScreen(
            authVm,
            EmailCodeVerifyNavigateMain(navController),
            EmailCodeVerifyPopBack(navController)
        )
    }
}
