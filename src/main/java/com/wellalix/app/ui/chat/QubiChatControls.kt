package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

/**
 * The Qubi chat's composer controls. The mode button opens the list of modes (and image
 * sizes for photos), the star switches the boost; each choice is kept on the device and sent to
 * the server (POST qubi/mode), and a toast tells whether the server took it.
 */
@Composable
internal fun QubiComposerControls() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("qubi_mode", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val modeId = remember { mutableStateOf(prefs.getString("mode", null) ?: QubiModeOptions.first().id) }
    val imageSizeId = remember { mutableStateOf(prefs.getString("imageSize", null) ?: QubiImageSizeOptions.first().id) }
    val boostOn = remember { mutableStateOf(prefs.getBoolean("boost", false)) }
    val modeOpen = remember { mutableStateOf(false) }
    val photoSizeOpen = remember { mutableStateOf(false) }
    val modeToast = remember { mutableStateOf<Pair<QubiModeOption, Boolean>?>(null) }
    val boostToast = remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    QubiModeFab(
        selectedId = modeId.value,
        expanded = modeOpen.value,
        onToggle = ModeOpenToggleAction(modeOpen, photoSizeOpen, modeId),
        onSelect = ModeOptionSelected(prefs, scope, modeId, photoSizeOpen, modeOpen, ctx, modeToast),
        selectedImageSizeId = imageSizeId.value,
        onSelectImageSize = ImageSizeSelected(prefs, scope, imageSizeId, photoSizeOpen, modeOpen, ctx),
        showImageSizes = photoSizeOpen.value,
    )
    QubiBoostStar(boostOn.value, BoostToggleAction(prefs, scope, boostOn, ctx, boostToast))
    modeToast.value?.let { (option, ok) -> ModeIceToastContent(option, ok, modeToast)() }
    boostToast.value?.let { (on, ok) -> BoostToastContent(on, ok, boostToast)() }
}
