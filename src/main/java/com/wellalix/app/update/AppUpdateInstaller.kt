package com.wellalix.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object AppUpdateInstaller {
    private const val TAG = "AppUpdateInstaller"

    fun install(context: Context, apkFile: File): InstallResult {
        // The file must be complete here. A rejected file is deleted, so the next attempt has to
        // download it again.
        val gate = ApkIntegrity.validate(apkFile)
        if (!gate.ok) {
            Log.e(TAG, "Reject install: ${gate.error}")
            runCatching { apkFile.delete() }
            return InstallResult(
                ok = false,
                error = gate.error ?: "Файл обновления повреждён. Скачайте снова",
                corrupt = true,
            )
        }
        return try {
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
            launchInstaller(context, uri)
            InstallResult(ok = true)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "FileProvider path missing for ${apkFile.absolutePath}", e)
            // Retry with a copy placed in the cache dir exposed by the FileProvider.
            runCatching {
                val appCache = context.cacheDir
                val outDir = File(appCache, "updates").apply { mkdirs() }
                // The file name is fixed, so each fallback copy overwrites the previous one.
                val outFile = File(outDir, "qchat-update.apk")
                apkFile.copyTo(outFile, overwrite = true)
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    outFile,
                )
                launchInstaller(context, uri)
            }.fold(
                onSuccess = { InstallResult(ok = true) },
                onFailure = {
                    InstallResult(
                        ok = false,
                        error = "Не удалось открыть установщик. Обновите приложение с сайта downloads.example",
                    )
                },
            )
        } catch (e: Exception) {
            Log.e(TAG, "Install failed for ${apkFile.absolutePath}", e)
            // A null or blank exception message falls back to the generic text.
            InstallResult(ok = false, error = e.message?.ifBlank { null } ?: "Ошибка установки")
        }
    }

    private fun launchInstaller(context: Context, uri: android.net.Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because the context may be an application context rather than an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // These explicit grants add to the intent's read flag. Each grant is wrapped separately,
        // so a failure for one package does not stop the rest or the launch.
        val installers = listOf(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.miui.packageinstaller",
        )
        installers.forEach { pkg ->
            runCatching { context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        context.startActivity(intent)
    }
}
