/*
 * Shows one selectable row per theme mode and saves the user's pick through the settings view
 * model. Each radio mark is set only from the collected themeMode state, so a tap changes nothing
 * on screen until that state emits the new value.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.wellalix.app.data.local.ThemeMode

/**
 * App theme picker: one row per [ThemeMode]. The choice is saved through setThemeMode and the
 * mark follows the stored value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeSettingsScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Collected as Compose state, so each newly stored mode recomposes the list and moves the
    // selected mark.
    val current by viewModel.themeMode.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Тема") }, navigationIcon = { BackIconButton(onBack).Content() })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The row and its radio button both call setThemeMode with the same mode, so tapping
            // either does the same thing. Picking the mode that is already selected calls it
            // again.
            ThemeMode.entries.forEach { mode ->
                ListItem(
                    headlineContent = { Text(mode.label) },
                    trailingContent = { RadioButton(selected = current == mode, onClick = { viewModel.setThemeMode(mode) }) },
                    modifier = Modifier.clickable { viewModel.setThemeMode(mode) },
                )
            }
        }
    }
}
