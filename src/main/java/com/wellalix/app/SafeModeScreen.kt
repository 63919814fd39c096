/*
 * Shows the last recorded crash report and offers two ways out: copy the report or carry on. The
 * report is read from CrashGuard once and shown in a scrolling monospace block. "Продолжить"
 * clears the stored crash and then recreates the hosting activity.
 */
package com.wellalix.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.util.CrashGuard

/**
 * What MainActivity shows instead of the app after a crash during start-up ([CrashGuard]): the last
 * crash report, a copy of it, and a way back that clears the crash and starts the screen again.
 */
@Composable
fun SafeModeScreen() {
    val context = LocalContext.current
    // remember reads the stored text once while this screen stays in the composition. A null or
    // blank report is replaced by a fixed message, so the copy button always has text.
    val report = remember { CrashGuard.getLastCrashText(context)?.takeIf { it.isNotBlank() } ?: "Нет данных о crash." }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Безопасный режим", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Приложение закрылось с ошибкой при запуске. Отчёт об ошибке:")
            // weight(1f) gives the report all the height the title, intro and buttons leave free.
            // It scrolls inside that space, so the buttons stay on screen however long the report
            // is.
            Text(
                report,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Copies exactly the text shown, including the fallback message when there is no
                // report.
                OutlinedButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("crash", report))
                }) { Text("Скопировать") }
                // The crash record is cleared before recreate. When the context is not an
                // Activity, the record is still cleared but nothing is recreated.
                Button(onClick = {
                    CrashGuard.clearCrash(context)
                    (context as? Activity)?.recreate()
                }) { Text("Продолжить") }
            }
        }
    }
}
