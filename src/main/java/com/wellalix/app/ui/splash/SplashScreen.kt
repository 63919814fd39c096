/*
 * Shows a fixed dark splash with a round brand image, the wordmark and a spinner, then hands a
 * route to the caller once the login state is known. The effect is keyed on isLoggedIn, so each
 * change of that value cancels the running wait and starts a new one before any route is chosen.
 */
package com.wellalix.app.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.R
import com.wellalix.app.ui.components.QchatBrandWordmark
import com.wellalix.app.ui.theme.brandAccent

import kotlinx.coroutines.delay

// Fixed splash backdrop, independent of the current theme.
private val SplashBg = Color(0xFF0E1621)

@Composable
fun SplashScreen(
    isLoggedIn: Boolean?,
    onNavigate: (String) -> Unit,
) {
    // Navigates once the login state is known; stays on the splash while it is null.
    LaunchedEffect(isLoggedIn) {
        // The wait restarts on every key change: if isLoggedIn turns from null to true at 500 ms,
        // that coroutine is cancelled and a fresh 1400 ms delay begins, so "main" is sent about
        // 1900 ms after launch.
        delay(1400)
        // Navigation fires at most once per key value; the route strings "main" (the logged-in
        // home) and "auth" must match the destinations known to onNavigate.
        when (isLoggedIn) {
            true -> onNavigate("main")
            false -> onNavigate("auth")
            // Ends the effect without a route; a later non-null value relaunches it.
            null -> Unit
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SplashBg),
        contentAlignment = Alignment.Center,
    ) {
        // statusBarsPadding shrinks the area by the status bar height, so the centred content sits
        // in the space below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Crop scales the drawable to cover the 128 dp square, then the circle clip trims the
            // corners.
            Image(
                painter = painterResource(R.drawable.splash_brand),
                contentDescription = "Qchat",
                modifier = Modifier
                    .size(128.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.height(20.dp))
            QchatBrandWordmark(
                fontSize = 34.sp,
                showMascot = false,
                text = "Qchat",
            )
            Spacer(modifier = Modifier.height(36.dp))
            // No progress value is given, so the indicator spins indefinitely while waiting.
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = brandAccent,
                strokeWidth = 2.dp,
            )
        }
    }
}
