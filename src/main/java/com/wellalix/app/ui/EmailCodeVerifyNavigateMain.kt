package com.wellalix.app.ui

import androidx.navigation.NavHostController

internal class EmailCodeVerifyNavigateMain(private val navController: NavHostController) : (Boolean) -> Unit {
    override fun invoke(
        isRegister: Boolean
    ) {
        // isRegister is not read; any callback value navigates to main.
        navController.navigate("main", NavigateToMainOptions)
    }
}
