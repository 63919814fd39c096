/*
 * Gathers the app's update operations behind one injectable singleton. Download control is
 * forwarded to ApkUpdateService with the application context, and the service's shared state is
 * exposed unchanged as downloadState. Installation checks the unknown-sources permission before
 * delegating to AppUpdateInstaller.
 */
package com.wellalix.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.wellalix.app.data.model.AppVersionDto
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

@Singleton
class AppUpdateManager @Inject constructor() {

    val downloadState: StateFlow<UpdateDownloadUiState> = ApkUpdateService.state

    /**
     * Only a versionCode strictly above 934 counts as newer: 934 gives false, 935 gives true.
     */
    fun isNewer(remote: AppVersionDto): Boolean = remote.versionCode > 934

    fun startBackgroundDownload(
        context: Context,
        apkUrl: String,
        versionName: String = "",
        apkSize: Long? = null,
        apkSha256: String? = null,
    ) {
        // Every service call uses the application context rather than the context the caller
        // passed.
        ApkUpdateService.start(
            context.applicationContext,
            apkUrl,
            versionName,
            apkSize,
            apkSha256,
        )
    }

    fun pauseDownload(context: Context) {
        ApkUpdateService.pause(context.applicationContext)
    }

    fun resumeDownload(
        context: Context,
        apkUrl: String = "",
        versionName: String = "",
        apkSize: Long? = null,
        apkSha256: String? = null,
    ) {
        ApkUpdateService.resume(
            context.applicationContext,
            apkUrl,
            versionName,
            apkSize,
            apkSha256,
        )
    }

    fun cancelDownload(context: Context) {
        ApkUpdateService.cancel(context.applicationContext)
    }

    /**
     * Reports whether the user has allowed this app to request package installs.
     */
    fun canRequestInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(activity: Activity) {
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
        )
    }

    fun installFromPath(
        context: Context,
        path: String,
        activity: Activity? = null,
    ): InstallResult {
        // Without an activity the permission check is skipped and installation is attempted
        // directly. With an activity, a missing permission opens settings and returns a failure
        // asking the user to press install again.
        if (activity != null && !canRequestInstall(context)) {
            openInstallPermissionSettings(activity)
            return InstallResult(
                ok = false,
                error = "Разрешите установку из этого источника, затем нажмите «Установить»",
            )
        }
        val file = java.io.File(path)
        return AppUpdateInstaller.install(context, file)
    }

    fun installApk(
        context: Context,
        apkFile: File,
        activity: Activity? = null,
    ): InstallResult {
        // This is the same permission gate as installFromPath, for a File already in hand.
        if (activity != null && !canRequestInstall(context)) {
            openInstallPermissionSettings(activity)
            return InstallResult(
                ok = false,
                error = "Разрешите установку из этого источника, затем нажмите «Установить»",
            )
        }
        return AppUpdateInstaller.install(context, apkFile)
    }
}
