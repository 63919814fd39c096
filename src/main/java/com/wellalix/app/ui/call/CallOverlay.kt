/*
 * Draws the UI for one call from CallManager's state flows, and draws nothing when there is no
 * active call or the state is Idle. CallOverlay picks one of two layouts: a small floating card
 * while the call is minimized, or a full-screen layer with video surfaces, a header from
 * CallOverlayHead and a button row from CallOverlayActions, whose buttons are all built by
 * CallRoundButton. SurfaceViewRenderer views are created in AndroidView factories and stored in
 * remembered state, and an effect passes them to callManager.bindRenderers whenever they or the
 * call state change. Accepting an incoming call goes through tryAccept, which first requests any
 * missing microphone or camera permission; the launcher callback then calls acceptIncoming once
 * both are granted. Two effects run alongside: one ticks a mm:ss duration, and one hides the video
 * controls after a delay.
 */
package com.wellalix.app.ui.call

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat

import com.wellalix.app.call.ActiveCall
import com.wellalix.app.call.CallAudioRoute
import com.wellalix.app.call.CallManager
import com.wellalix.app.call.CallUiState
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.Avatar
import com.wellalix.app.ui.components.StyledDisplayName
import com.wellalix.app.ui.theme.brandAccent

import kotlinx.coroutines.delay

import org.webrtc.SurfaceViewRenderer

/**
 * Collects five flows from callManager, and every emission from any of them recomposes the whole
 * overlay.
 */
@Composable
fun CallOverlay(callManager: CallManager) {
    val ui by callManager.uiState.collectAsState()
    val call by callManager.active.collectAsState()
    val error by callManager.error.collectAsState()
    val inPipMode by callManager.inPipMode.collectAsState()
    val minimized by callManager.minimized.collectAsState()
    // c is the non-null call snapshot that every branch below reads. An Idle state also hides the
    // overlay, even when a call object still exists.
    val c = call ?: return
    if (ui == CallUiState.Idle) return

    // Reached only after both early returns, so it is composed only while the overlay is shown.
    KeepCallScreenOn()

    val context = LocalContext.current
    // Hint text for a denied permission, or null when there is none. The header shows it only when
    // the manager's error is null, because the two are merged as error ?: missingPermissions.
    val missingPermissions = remember { mutableStateOf<String?>(null) }
    // tryAccept requests only the permissions that were missing, so the result map can lack one
    // that was granted earlier. Each permission therefore also counts as granted if a fresh
    // checkSelfPermission says so. Example: in a video call with the microphone already allowed,
    // only CAMERA is requested, and the map has no RECORD_AUDIO key at all.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val audioGranted = grants[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // An audio-only call never needs the camera, so there the microphone result alone decides.
        val cameraGranted = if (!c.video) true else (grants[Manifest.permission.CAMERA] == true ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        if (audioGranted && cameraGranted) {
            missingPermissions.value = null
            callManager.acceptIncoming()
        } else {
            // When both permissions are denied, the microphone hint wins.
            missingPermissions.value = if (!audioGranted) "Разрешите микрофон" else "Разрешите камеру"
        }
    }

    // These hold the views created by the AndroidView factories below; each stays null until a
    // factory runs. onRelease clears one only if the released view is still the stored one, so a
    // newer view that replaced it is kept.
    val localRenderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val remoteRenderer = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // Re-runs when either renderer, the video flag, the ui state or minimized changes. Binding is
    // skipped while Incoming or Outgoing, for audio calls, and until a remote surface exists.
    // While minimized, the local side is passed as null because the mini card mounts only a remote
    // surface.
    LaunchedEffect(localRenderer.value, remoteRenderer.value, c.video, ui, minimized) {
        if (ui != CallUiState.Incoming && ui != CallUiState.Outgoing && c.video &&
            remoteRenderer.value != null
        ) {
            callManager.bindRenderers(
                if (minimized) null else localRenderer.value,
                remoteRenderer.value
            )
        }
    }
    // Keyed on Unit, so onDispose runs once, when CallOverlay leaves composition or an early
    // return stops it from reaching this effect. It then passes nulls to bindRenderers and clears
    // both renderer states.
    DisposableEffect(Unit) {
        onDispose {
            callManager.bindRenderers(null, null)
            localRenderer.value = null
            remoteRenderer.value = null
        }
    }

    // Длительность активного звонка.
    val durationText = remember { mutableStateOf("") }
    // Restarts when the state or the connection timestamp changes. Outside Active, or without
    // connectedAtMs, the text is set blank, which the header and the mini pill read as "no timer".
    // The loop ends only when the effect is cancelled.
    LaunchedEffect(ui, c.connectedAtMs) {
        val acceptedAt = c.connectedAtMs
        if (ui != CallUiState.Active || acceptedAt == null) {
            durationText.value = ""
            return@LaunchedEffect
        }
        while (true) {
            // Each tick recomputes the time from the wall clock instead of counting ticks, so a
            // late tick does not make the timer drift. Example: 125000 ms elapsed gives 125 s and
            // "02:05". Minutes never roll into hours, so 3725 s shows "62:05". coerceAtLeast keeps
            // a timestamp in the future from producing negative text.
            val sec = ((System.currentTimeMillis() - acceptedAt) / 1000L).coerceAtLeast(0)
            val m = (sec / 60).toString().padStart(2, '0')
            val s = (sec % 60).toString().padStart(2, '0')
            durationText.value = "$m:$s"
            delay(1000)
        }
    }

    // Во время видеозвонка управление автоматически скрывается через несколько секунд;
    // по касанию оно снова показывается.
    val videoCall = c.video && ui == CallUiState.Active
    // Keyed on ui and the video flag, so any change to either shows the controls again.
    val controlsVisible = remember(ui, c.video) { mutableStateOf(true) }
    // This counter matters only as an effect key: incrementing it restarts the hide countdown even
    // when controlsVisible is already true.
    val autoHideKey = remember { mutableStateOf(0) }
    // Any key change cancels the pending delay and starts it over, so each bump gives a full 3500
    // ms. The effect only hides the controls; they are shown again by the tap layer or by
    // bumpControls.
    LaunchedEffect(videoCall, controlsVisible.value, autoHideKey.value, minimized) {
        if (minimized) return@LaunchedEffect // в мини-плавающем окне чрома не авто-прячем
        if (videoCall && controlsVisible.value) {
            delay(3500)
            controlsVisible.value = false
        }
    }

    // Сверните в мини-окно: полноэкранный оверлей заменяется плавающей карточкой поверх приложения.
    if (minimized) {
        // The popup is not focusable and ignores back presses and outside taps, so the card floats
        // over the app without taking input focus or closing by itself. A video card sits at the
        // top end and an audio pill at the bottom centre.
        Popup(
            alignment = if (c.video) Alignment.TopEnd else Alignment.BottomCenter,
            offset = IntOffset.Zero,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                clippingEnabled = false
            )
        ) {
            // There are three cases: a connected or connecting video call gets a video card, an
            // audio call gets a pill, and a video call that is still Incoming draws nothing inside
            // the popup.
            if (c.video && ui != CallUiState.Incoming) {
                val pillW = 112.dp
                val pillH = 132.dp
                val controlsH = 36.dp
                val cardShape = RoundedCornerShape(18.dp)
                // The card is 112 dp wide, with a 132 dp video area on top of a 36 dp strip for
                // the hang-up button.
                Column(
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(top = 12.dp, end = 14.dp)
                        .width(pillW)
                        .shadow(12.dp, cardShape)
                        .clip(cardShape)
                        .background(Color.Black)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(pillH)
                            .clickable { callManager.restoreFullscreen() }
                    ) {
                        // Storing the new surface in remoteRenderer re-runs the binding effect,
                        // which passes null for the local side because minimized is true. The
                        // setup calls sit in runCatching, so an exception from either one still
                        // lets the view be stored.
                        AndroidView(
                            factory = { ctx ->
                                SurfaceViewRenderer(ctx).also {
                                    runCatching {
                                        it.setEnableHardwareScaler(true)
                                        it.setZOrderMediaOverlay(true)
                                    }
                                    remoteRenderer.value = it
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                view.isClickable = false
                                view.isFocusable = false
                            },
                            onRelease = { view ->
                                runCatching { view.release() }
                                if (remoteRenderer.value === view) remoteRenderer.value = null
                            }
                        )
                    }
                    // A translucent bottom strip that holds only the hang-up button, aligned to
                    // the end.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(controlsH)
                            .background(Color(0xCC000000)),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        FloatingActionButton(
                            onClick = { callManager.hangUp() },
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .size(28.dp),
                            shape = CircleShape,
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = Color.White,
                            elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
                        ) {
                            Icon(
                                Icons.Filled.CallEnd,
                                contentDescription = "Завершить",
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            } else if (!c.video) {
                val pillShape = RoundedCornerShape(24.dp)
                // The whole pill is clickable and restores the full screen; the hang-up button
                // inside it handles its own click.
                Row(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(start = 16.dp, end = 16.dp, bottom = 80.dp)
                        .shadow(10.dp, pillShape)
                        .clip(pillShape)
                        .background(Color(0xF012261C))
                        .clickable { callManager.restoreFullscreen() }
                        .padding(start = 14.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // weight with fill = false lets the name column shrink, so a long name is cut
                    // with an ellipsis instead of pushing the hang-up button out. The column does
                    // not stretch to fill the spare width.
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            c.peerName,
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A blank duration, which means the call is not yet Active or has no
                        // connection time, falls back to a generic label.
                        val dur = durationText.value
                        Text(
                            text = dur.ifBlank { "Разговор" },
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                            maxLines = 1
                        )
                    }
                    FloatingActionButton(
                        onClick = { callManager.hangUp() },
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = Color.White,
                        elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
                    ) {
                        Icon(
                            Icons.Filled.CallEnd,
                            contentDescription = "Завершить",
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }
        // Stops the full-screen layout while minimized. The effects composed above stay alive, so
        // the timer keeps ticking and the renderer binding keeps updating.
        return
    }

    // Layer order inside this box: remote video at z 0, the tap layer and the peer avatar at z 1,
    // the local preview at z 2, and the non-popup header and buttons at z 4.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xEE0B0F14)),
        contentAlignment = Alignment.TopStart
    ) {
        // This uses the same condition as the binding effect, so surfaces are mounted for
        // Connecting and Active video calls but not for Incoming or Outgoing.
        if (c.video && ui != CallUiState.Incoming && ui != CallUiState.Outgoing) {
            // Remote занимает весь холст; peerAvatar — фолбэк. Локальный PIP поверх
            // (по касанию мы его свапаем с remote, см. toggleVideoSwap).
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).also {
                        // Storing the view here re-runs the binding effect. update turns
                        // media-overlay z-order off on every pass, while the local preview's
                        // surface turns it on.
                        remoteRenderer.value = it
                    }
                },
                modifier = Modifier.fillMaxSize().zIndex(0f),
                update = { view ->
                    runCatching { view.setZOrderMediaOverlay(false) }
                    view.isClickable = false
                    view.isFocusable = false
                },
                onRelease = { view ->
                    runCatching { view.release() }
                    if (remoteRenderer.value === view) remoteRenderer.value = null
                }
            )
            // По касанию скрываем управление, оставляя на весь экран только видео; повторное
            // касание возвращает управление и перезапускает таймер авто-скрытия.
            if (videoCall) {
                // The tap layer has no indication, so toggling shows no ripple. Only the switch to
                // visible bumps the counter; switching to hidden re-keys the effect with
                // controlsVisible false, which does nothing.
                val fsInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(1f)
                        .clickable(
                            interactionSource = fsInteraction,
                            indication = null
                        ) {
                            controlsVisible.value = !controlsVisible.value
                            if (controlsVisible.value) autoHideKey.value += 1
                        }
                )
            }
            // Пока видео пира выключено, поверх поверхности показываем его аватар;
            // сама поверхность остаётся смонтированной.
            if (videoCall && ui == CallUiState.Active && !c.remoteVideoActive) {
                // Covers the remote surface while the peer's video is off. The surface itself
                // stays mounted, so the binding does not change.
                Box(modifier = Modifier.fillMaxSize().zIndex(1f), contentAlignment = Alignment.Center) {
                    Avatar(
                        name = c.peerName,
                        size = 280.dp,
                        avatarUrl = c.peerAvatarUrl,
                        frame = c.peerAvatarFrame
                    )
                }
            }
            // Локальная камера — плавающее превью, которое можно перетащить; тап
            // по превью свапает миниатюру с большим полем.
            if (c.localVideoEnabled) {
                // Mounted only while localVideoEnabled. When the camera is turned off, the view is
                // released, localRenderer becomes null, and the binding effect runs again with no
                // local surface. A tap on the preview calls toggleVideoSwap.
                DraggableLocalPreview(
                    modifier = Modifier.fillMaxSize().zIndex(2f),
                    onClick = { callManager.toggleVideoSwap() }
                ) {
                    AndroidView(
                        factory = { ctx ->
                            SurfaceViewRenderer(ctx).also {
                                localRenderer.value = it
                                runCatching { it.setZOrderMediaOverlay(true) }
                            }
                        },
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
                        update = { view ->
                            view.isClickable = false
                            view.isFocusable = false
                        },
                        onRelease = { view ->
                            runCatching { view.release() }
                            if (localRenderer.value === view) localRenderer.value = null
                        }
                    )
                }
            }
        }

        // In picture-in-picture mode no header or buttons are drawn, only the video surfaces
        // above.
        if (!inPipMode) {
            // Авто-скрытие касается только активного полноэкранного видео.
            val controlsShown = !videoCall || controlsVisible.value
            if (!videoCall) {
                // Совмещаем показ/скрытие управления с анимацией.
                AnimatedVisibility(
                    visible = controlsShown,
                    modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().zIndex(4f),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // The manager's error takes precedence over the local permission hint.
                    CallOverlayHead(c, ui, durationText.value, error ?: missingPermissions.value)
                }
                AnimatedVisibility(
                    visible = controlsShown,
                    modifier = Modifier.align(Alignment.BottomCenter).zIndex(4f),
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    // onTryAccept passes the launcher and context that tryAccept needs to request
                    // permissions.
                    CallOverlayActions(c, ui, callManager, onTryAccept = { tryAccept(c, permLauncher, callManager, context) }, bumpControls = { if (videoCall) { controlsVisible.value = true; autoHideKey.value += 1 } })
                }
            } else if (controlsShown) {
                // Во время видеозвонка шапка и кнопки управления показываются в Popup.
                Popup(
                    alignment = Alignment.TopCenter,
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false
                    )
                ) {
                    CallOverlayHead(c, ui, durationText.value, error ?: missingPermissions.value)
                }
                Popup(
                    alignment = Alignment.BottomCenter,
                    properties = PopupProperties(
                        focusable = false,
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false
                    )
                ) {
                    // bumpControls shows the controls and increments the counter, so each button
                    // press restarts the 3500 ms hide timer.
                    CallOverlayActions(c, ui, callManager, onTryAccept = { tryAccept(c, permLauncher, callManager, context) }, bumpControls = { controlsVisible.value = true; autoHideKey.value += 1 })
                }
            }
        }
    }
}

/**
 * Lists the required permissions (microphone always, camera only for video), keeps those not yet
 * granted, and launches the request for just those. Launching does not accept the call; acceptance
 * happens in CallOverlay's launcher callback. Example: a video call with the microphone allowed
 * launches ["CAMERA"] only.
 */
internal fun tryAccept(
    call: ActiveCall,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callManager: CallManager,
    context: Context
) {
    val required = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (call.video) add(Manifest.permission.CAMERA)
    }
    val missing = required.filter {
        ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    if (missing.isNotEmpty()) {
        launcher.launch(missing.toTypedArray())
    } else {
        callManager.acceptIncoming()
    }
}

/** Шапка полноэкранного оверлея: крупный аватар, имя и статус/таймер. */
@Composable
private fun CallOverlayHead(
    call: ActiveCall,
    ui: CallUiState,
    durationText: String,
    error: String?
) {
    // The header sits higher during active video, with 28 dp of top padding instead of 48 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = if (call.video && ui == CallUiState.Active) 28.dp else 48.dp, start = 24.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // После соединения видеозвонка крупный аватар в шапке не показываем — за ней видео.
        if (!(call.video && ui != CallUiState.Incoming && ui != CallUiState.Outgoing)) {
            Avatar(name = call.peerName, size = 280.dp, avatarUrl = call.peerAvatarUrl, frame = call.peerAvatarFrame)
            Spacer(Modifier.height(20.dp))
        }
        // Builds a UserDto from the call's peer fields so StyledDisplayName can apply the name
        // colour and plate; only these four fields are set.
        val callPeerUser = UserDto(
            id = call.peerUserId,
            displayName = call.peerName,
            nameColor = call.peerNameColor,
            namePlate = call.peerNamePlate
        )
        StyledDisplayName(
            text = call.peerName,
            user = callPeerUser,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            fontSize = if (call.peerName.length >= 18) {
                if (call.video && ui == CallUiState.Active) 17.sp else 20.sp
            } else if (call.video && ui == CallUiState.Active) 20.sp else 26.sp,
            maxLines = if (!call.peerNamePlate.isNullOrBlank()) 2 else 1
        )
        Spacer(Modifier.height(8.dp))
        // States not listed here, such as Idle, show an empty status. In Active, the timer wins,
        // then the muted hint, then a generic talking label.
        val statusText = when (ui) {
            CallUiState.Outgoing -> if (call.video) "Видеовызов…" else "Вызов…"
            CallUiState.Connecting -> "Соединение…"
            CallUiState.Incoming -> if (call.video) "Входящий видеозвонок" else "Входящий звонок"
            CallUiState.Active -> if (durationText.isNotBlank()) durationText
                else if (call.micMuted) "Микрофон выключен" else "Разговор"
            else -> ""
        }
        // While the timer is shown, the status text is drawn larger and bolder.
        val activeWithTimer = ui == CallUiState.Active && durationText.isNotBlank()
        Text(
            text = statusText,
            color = Color.White.copy(alpha = 0.72f),
            fontSize = if (activeWithTimer) 18.sp else 16.sp,
            fontWeight = if (activeWithTimer) FontWeight.Medium else FontWeight.Normal
        )
        // Таймер главный; отдельная пометка о выключенном микрофоне — мельче, как читаемая подсказка.
        if (ui == CallUiState.Active && call.micMuted && durationText.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Микрофон выключен",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 14.sp
            )
        }
        // Живой индикатор качества связи — только во время активного соединения.
        if (ui == CallUiState.Active) {
            // Shown only when the quality text is non-null and non-blank. The first matching
            // substring in the when picks the tint, and an unmatched label gets translucent white.
            // The 999 dp corner radius makes a pill shape.
            call.connectionQuality?.takeIf { it.isNotBlank() }?.let { q ->
                Spacer(Modifier.height(8.dp))
                val qColor = when {
                    q.contains("Отлич") -> Color(0xFFB8F5CE)
                    q.contains("Плох") -> Color(0xFFFFEAA7)
                    q.contains("Слаб") -> Color(0xFFFFEAA7)
                    q.contains("Переп") -> Color(0xFFFFB4AA)
                    else -> Color.White.copy(alpha = 0.82f)
                }
                Text(
                    text = q,
                    color = qColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
        // A null or blank error draws nothing.
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Ряд кнопок управления звонком (входящий и остальные состояния). */
@Composable
private fun CallOverlayActions(
    call: ActiveCall,
    ui: CallUiState,
    callManager: CallManager,
    onTryAccept: () -> Unit,
    bumpControls: () -> Unit
) {
    // An incoming call gets only decline and accept; accept goes through onTryAccept so
    // permissions are checked first.
    if (ui == CallUiState.Incoming) {
        Row(
            modifier = Modifier.navigationBarsPadding().padding(bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CallRoundButton(
                onClick = { callManager.declineIncoming() },
                container = MaterialTheme.colorScheme.error,
                icon = Icons.Filled.CallEnd,
                label = "Отклонить"
            )
            CallRoundButton(
                onClick = onTryAccept,
                container = Color(0xFF2ECC71),
                icon = Icons.Filled.Call,
                label = "Ответить"
            )
        }
    } else {
        // The minimize button appears only for Active or Connecting, not for Outgoing.
        val canMinimize = ui == CallUiState.Active || ui == CallUiState.Connecting
        val audioMenuOpen = remember { mutableStateOf(false) }
        // Наличие Bluetooth-гарнитуры проверяем один раз.
        val hasBluetoothAudio = remember { callManager.isBluetoothAudioAvailableForUi() }
        // Во время видеозвонка кнопки компактнее и без подписей.
        val compactButtons = call.video
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    start = 8.dp,
                    end = 8.dp,
                    bottom = if (compactButtons) 20.dp else 28.dp
                ),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each button here except hang-up calls bumpControls before acting, so a press keeps
            // the video controls on screen. A muted mic gets a brighter container and a dimmed
            // label.
            CallRoundButton(
                onClick = {
                    bumpControls()
                    callManager.toggleMicMuted()
                },
                container = if (call.micMuted) Color.White.copy(alpha = 0.28f) else Color.White.copy(alpha = 0.14f),
                icon = if (call.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                label = "Микрофон",
                active = !call.micMuted,
                compact = compactButtons,
                showLabel = !compactButtons
            )
            Box {
                // Opens the route menu. The icon's when is an expression, so it must cover every
                // CallAudioRoute value; adding a route means adding a branch here.
                CallRoundButton(
                    onClick = {
                        bumpControls()
                        audioMenuOpen.value = true
                    },
                    // Громкая связь подсвечивается акцентным цветом.
                    container = if (call.audioRoute == com.wellalix.app.call.CallAudioRoute.SPEAKER)
                        brandAccent.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.22f),
                    icon = when (call.audioRoute) {
                        com.wellalix.app.call.CallAudioRoute.BLUETOOTH -> Icons.Filled.Bluetooth
                        com.wellalix.app.call.CallAudioRoute.EARPIECE -> Icons.Filled.Headset
                        com.wellalix.app.call.CallAudioRoute.SPEAKER -> Icons.Filled.VolumeUp
                    },
                    label = "Звук",
                    compact = compactButtons,
                    showLabel = !compactButtons
                )
                // Выбор вывода звука; пункт «Bluetooth» — только при доступной гарнитуре.
                DropdownMenu(expanded = audioMenuOpen.value, onDismissRequest = { audioMenuOpen.value = false }) {
                    // Each menu item sets its route on the manager and closes the menu.
                    DropdownMenuItem(
                        text = { Text("Наушники / телефон") },
                        onClick = { callManager.setAudioRoute(com.wellalix.app.call.CallAudioRoute.EARPIECE); audioMenuOpen.value = false }
                    )
                    DropdownMenuItem(
                        text = { Text("Динамик") },
                        onClick = { callManager.setAudioRoute(com.wellalix.app.call.CallAudioRoute.SPEAKER); audioMenuOpen.value = false }
                    )
                    if (hasBluetoothAudio) {
                        DropdownMenuItem(
                            text = { Text("Bluetooth") },
                            onClick = { callManager.setAudioRoute(com.wellalix.app.call.CallAudioRoute.BLUETOOTH); audioMenuOpen.value = false }
                        )
                    }
                }
            }
            // Кнопки камеры и показа экрана — только в видеозвонке.
            if (call.video) {
                // Camera buttons never show a label, but the label is still used as the icon's
                // content description.
                CallRoundButton(
                    onClick = { bumpControls(); callManager.toggleLocalVideo() },
                    container = if (call.localVideoEnabled) Color.White.copy(alpha = 0.14f)
                        else Color.White.copy(alpha = 0.28f),
                    icon = if (call.localVideoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    label = "Видео",
                    active = call.localVideoEnabled,
                    compact = compactButtons,
                    showLabel = false
                )
                if (call.localVideoEnabled) {
                    CallRoundButton(
                        onClick = { bumpControls(); callManager.flipCamera() },
                        container = Color.White.copy(alpha = 0.14f),
                        icon = Icons.Filled.Cameraswitch,
                        label = "Камера",
                        compact = compactButtons,
                        showLabel = false
                    )
                }
                // Фонарь доступен только для задней камеры.
                if (call.localVideoEnabled && !call.frontCamera && !call.screenSharing) {
                    CallRoundButton(
                        onClick = { bumpControls(); callManager.toggleTorch() },
                        container = if (call.torchOn) Color(0xFFF1C40F).copy(alpha = 0.42f)
                            else Color.White.copy(alpha = 0.14f),
                        icon = Icons.Filled.FlashlightOn,
                        label = "Вспышка",
                        compact = compactButtons,
                        showLabel = false
                    )
                }
                // Размытие фона — только при включённой камере во время соединения и разговора.
                if (call.localVideoEnabled && !call.screenSharing &&
                    (ui == CallUiState.Active || ui == CallUiState.Connecting)
                ) {
                    // Blur needs the camera on, no screen sharing, and a Connecting or Active
                    // call.
                    CallRoundButton(
                        onClick = { bumpControls(); callManager.toggleBlur() },
                        container = if (call.blurOn) brandAccent.copy(alpha = 0.55f)
                            else Color.White.copy(alpha = 0.14f),
                        icon = Icons.Filled.BlurOn,
                        label = "Фон",
                        compact = compactButtons,
                        showLabel = false
                    )
                }
                // Показ экрана — кнопка доступна во время активного/соединяющегося видеозвонка.
                if (ui == CallUiState.Active || ui == CallUiState.Connecting) {
                    // Shown whether or not the camera is on. The label switches between the stop
                    // and screen texts and serves only as the content description.
                    CallRoundButton(
                        onClick = { bumpControls(); callManager.toggleScreenShare() },
                        container = if (call.screenSharing) brandAccent.copy(alpha = 0.55f)
                            else Color.White.copy(alpha = 0.14f),
                        icon = Icons.Filled.Cast,
                        label = if (call.screenSharing) "Стоп" else "Экран",
                        compact = compactButtons,
                        showLabel = false
                    )
                }
            }
            if (canMinimize) {
                // The minimize button sends the call to the floating card; CallOverlay then draws
                // only the minimized popup.
                CallRoundButton(
                    onClick = { bumpControls(); callManager.minimizeCall() },
                    container = Color.White.copy(alpha = 0.14f),
                    icon = Icons.Filled.KeyboardArrowDown,
                    label = "Свернуть",
                    compact = compactButtons,
                    showLabel = !compactButtons
                )
            }
            // Hang-up does not call bumpControls, since ending the call changes the state anyway.
            CallRoundButton(
                onClick = { callManager.hangUp() },
                container = MaterialTheme.colorScheme.error,
                icon = Icons.Filled.CallEnd,
                label = "Завершить",
                compact = compactButtons,
                showLabel = !compactButtons
            )
        }
    }
}

/**
 * compact picks a 44 dp button with a 20 dp icon instead of 64 dp and 28 dp. The label is always
 * the content description, even when hidden, and active only changes the label's opacity.
 */
@Composable
private fun CallRoundButton(
    onClick: () -> Unit,
    container: Color,
    icon: ImageVector,
    label: String,
    active: Boolean = true,
    compact: Boolean = false,
    showLabel: Boolean = true
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // compact — уменьшенный вариант для ряда кнопок видеозвонка.
        val fabSize = if (compact) 44.dp else 64.dp
        val iconSize = if (compact) 20.dp else 28.dp
        FloatingActionButton(
            onClick = onClick,
            modifier = Modifier.size(fabSize),
            shape = CircleShape,
            containerColor = container,
            contentColor = Color.White,
            elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(iconSize)
            )
        }
        if (showLabel) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = label,
                color = Color.White.copy(alpha = if (active) 0.85f else 0.55f),
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}
