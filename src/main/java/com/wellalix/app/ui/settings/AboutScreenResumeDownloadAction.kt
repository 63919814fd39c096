/*
 * Resumes the update download. When a remote version is known, the callback supplies its details;
 * otherwise updateManager resumes with only the context.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import com.wellalix.app.data.model.AppVersionDto

internal class ResumeDownloadAction(
    private val ver: AppVersionDto?,
    private val viewModel: AboutViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        if (ver != null) {
            // A missing apkUrl is sent as an empty string. A size of 0 or less and a blank hash
            // are sent as null, so they count as absent.
            viewModel.updateManager.resumeDownload(
                context,
                apkUrl = ver.apkUrl.orEmpty(),
                versionName = ver.versionName,
                apkSize = ver.apkSize?.takeIf { it > 0 },
                apkSha256 = ver.apkSha256?.takeIf { it.isNotBlank() },
            )
        } else {
            viewModel.updateManager.resumeDownload(context)
        }
    }
}
