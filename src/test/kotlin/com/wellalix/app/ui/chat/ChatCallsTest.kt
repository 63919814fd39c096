/*
 * Checks that the call actions in a chat's header, its group member picker and its group-call
 * banner produce call records on the stub server, using the base class's show, until and shows
 * helpers. Before each test both recording permissions are granted. Tests that need a prompt deny
 * permissions again, wait for the activity's permission request, and answer it themselves by
 * calling onRequestPermissionsResult on the UI thread. Server state is always read inside
 * server.store.tx. The banner test stores its GroupCallController in ChatTestApp.Entry.group, and
 * the @After step leaves that call and cancels the controller's scope.
 */
package com.wellalix.app.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.call.GroupCallController
import com.wellalix.app.data.model.GroupCallDto
import com.wellalix.app.notify.ActiveCallTracker
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/**
 * Calls from the chat (jobs CH33, CH34) with the real CallManager and GroupCallController against
 * the replacement server: the header's video call, a group member's 1:1 call and joining a group
 * call from the chat's banner.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class)
class ChatCallsTest : ChatScreenTestBase() {
    @Before
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    @After
    fun leaveGroupCall() {
        // the leave ends before its scope does, so no group call stays live for the next test class (N7)
        ChatTestApp.Entry.group?.let { it.leave(); until { !ActiveCallTracker.isGroupLive }; it.scope.cancel() }
        // Cleared so the next test starts with no controller stored.
        ChatTestApp.Entry.group = null
    }

    private fun group(): Long {
        // Cat's id is looked up in the server's user store by username.
        val catId = server.store.tx { users.values.first { it.dto.username == "cat" }.id }
        // The group is created as Ann with Bob and Cat; the picker test below expects three
        // members.
        return runBlocking { graph.chatRepository().createGroupChat("team", listOf(bobId, catId)).getOrThrow().id }
    }

    @Test
    fun `CH33 starts a video call from the header`() {
        show()
        until { vm!!.peerUserId.value == bobId }
        compose.onNodeWithContentDescription("Видео-звонок").performClick()
        // The record must match caller, callee, this chat and the video type, so a call to anyone
        // else does not pass.
        until { server.store.tx { calls.values.any { it.callerId == annId && it.calleeId == bobId && it.chatId == bobChat && it.type == "video" } } }
    }

    @Test
    fun `CH33 a video call asks for the camera first and starts once it is granted`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        show()
        until { vm!!.peerUserId.value == bobId }
        compose.onNodeWithContentDescription("Видео-звонок").performClick()
        var asked: ShadowActivity.PermissionsRequest? = null
        // waitForIdle runs inside the condition so the click's permission request can reach the
        // shadow activity before it is read.
        until { compose.waitForIdle(); asked = shadowOf(compose.activity).lastRequestedPermission; asked != null }
        assertTrue(Manifest.permission.CAMERA in asked!!.requestedPermissions)
        // No call exists while the camera permission is still unanswered.
        assertTrue(server.store.tx { calls.isEmpty() })
        // The shadow grant comes before the result, so any permission check made after the
        // callback also sees the camera as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.runOnUiThread {
            // Every requested permission is reported as granted, with the request code copied from
            // the recorded request.
            compose.activity.onRequestPermissionsResult(
                asked!!.requestCode, asked!!.requestedPermissions, IntArray(asked!!.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        until { server.store.tx { calls.values.any { it.callerId == annId && it.calleeId == bobId && it.type == "video" } } }
    }

    /** The header's [button] with both permissions refused; the system then answers, granting only the microphone when [micGranted]. */
    private fun callRefused(button: String, micGranted: Boolean) {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        show()
        until { vm!!.peerUserId.value == bobId }
        compose.onNodeWithContentDescription(button).performClick()
        var asked: ShadowActivity.PermissionsRequest? = null
        until { compose.waitForIdle(); asked = shadowOf(compose.activity).lastRequestedPermission; asked != null }
        val perms = asked!!.requestedPermissions
        // One result per requested permission, denied unless micGranted and it is the microphone.
        // For example, [RECORD_AUDIO, CAMERA] with micGranted gives [GRANTED, DENIED].
        val results = IntArray(perms.size) {
            if (micGranted && perms[it] == Manifest.permission.RECORD_AUDIO) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked!!.requestCode, perms, results) }
    }

    @Test
    fun `CH33 a refused microphone says why no call starts`() {
        callRefused("Аудио-звонок", micGranted = false)
        shows("Нужен доступ к микрофону для звонка")
        assertTrue(server.store.tx { calls.isEmpty() })
    }

    @Test
    fun `CH33 a refused camera says why no video call starts`() {
        callRefused("Видео-звонок", micGranted = true)
        shows("Нужен доступ к камере для видеозвонка")
        assertTrue(server.store.tx { calls.isEmpty() })
    }

    @Test
    fun `CH33 calls the group member picked from the group's call button`() {
        val team = group()
        show(team, "team", "group")
        until { vm!!.members.value.size == 3 }
        compose.onNodeWithContentDescription("Аудио-звонок").performClick()
        shows("Кому позвонить?")
        // Only a "Cat" node inside the dialog is clicked, not any other node with the same text.
        compose.onNode(hasText("Cat") and hasAnyAncestor(isDialog())).performClick()
        val catId = vm!!.members.value.first { it.displayName == "Cat" }.id
        until { server.store.tx { calls.values.any { it.callerId == annId && it.calleeId == catId && it.chatId == team && it.type == "audio" } } }
    }

    @Test
    fun `CH34 joins a running group call from the chat's banner`() {
        val team = group()
        ChatTestApp.Entry.group = GroupCallController(
            RuntimeEnvironment.getApplication(), graph.chatRepository(), graph.webSocketClient(), graph.tokenStorage(),
        )
        show(team, "team", "group")
        // Ann's socket is connected with presence allowed, and the test waits until the hub sees
        // her online before Bob starts the call.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        until { server.store.hub.isOnline(annId) }
        // bobCall sends the request as Bob, and its JSON reply is decoded to get the call's id.
        val call = json.decodeFromString<GroupCallDto>(bobCall("POST", "group-calls", """{"chatId":$team,"callType":"audio"}"""))
        shows("Идёт групповой звонок")
        compose.onNodeWithText("Присоединиться").performClick()
        // Joining is proven by Ann appearing among the server's participants for that call.
        until { server.store.tx { annId in groupCalls.getValue(call.id).participants } }
    }
}
