/*
 * Runs the profile gallery screens against a StubServer with two registered users, Bob first and
 * then Ann, so every test starts with Ann signed in. GalleryTestApp replaces the application and
 * returns Entry as its generated component. Screens that ask for GalleryApiEntryPoint therefore
 * get the API, upload manager and socket client of the graph built in setUp. Tests sign in as Bob
 * to create data he owns, sign Ann back in before showing a screen, and read the results back
 * through the API.
 */
package com.wellalix.app.ui.gallery

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.wellalix.app.answeringResults
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.SettingsStoreDrain
import com.wellalix.app.data.model.CreateGalleryCommentRequest
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.ChatNavArgs
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The app's Hilt entry point for the gallery screens, answered from the test's data graph. */
class GalleryTestApp : Application(), GeneratedComponentManager<Any> {
    override fun generatedComponent(): Any = Entry

    object Entry : GeneratedComponent, GalleryApiEntryPoint {
        /**
         * Must be set in setUp before any screen asks for the API, or reading it throws.
         */
        lateinit var graph: DataTestComponent
        override fun qchatApi() = graph.api()
        override fun profileMusicUploadManager() = graph.profileMusicUploadManager()
        override fun webSocketClient() = graph.webSocketClient()
    }
}

/** Profile gallery jobs (G…) through ProfileGalleryScreen and ProfileGalleryPreview, with two users on the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GalleryTestApp::class)
class ProfileGalleryTest {
    @get:Rule(order = -1)
    val drain = SettingsStoreDrain()
    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private val api get() = graph.api()
    /**
     * User ids are filled in by setUp and are 0 until then.
     */
    private var ann = 0L
    private var bob = 0L

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        GalleryTestApp.Entry.graph = graph
        // Bob is registered first because each registration leaves its own user signed in.
        bob = signUp("bob")
        ann = signUp("ann") // the signed-in user from here on
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun signUp(name: String): Long = runBlocking {
        // The display name is the handle with its first letter upper-cased, so bob becomes Bob.
        graph.authRepository().register("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)
            .getOrThrow().user.id
    }

    private fun signIn(name: String) = runBlocking { graph.authRepository().login("$name@test.example", "secret1").getOrThrow() }

    /** Uploads a photo to the signed-in user's gallery and returns its id. */
    private fun upload(): Long = runBlocking {
        // Sends a three-byte part named p.jpg with the image/jpeg type, and its content is not a
        // real image.
        api.uploadGalleryPhoto(MultipartBody.Part.createFormData("file", "p.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))).id
    }

    /**
     * Polls with compose.waitForIdle between tries and fails with "timed out" after 15 seconds.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * True if the text of any node equals the given string.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The photo viewer's buttons, in order (back, delete for the owner, like, send). */
    private fun dialogButton(i: Int) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasSetTextAction())[i]

    /** Shows the gallery of [userId], optionally with [startPhoto] open; picked files come from [picked]. */
    private fun screen(userId: Long, startPhoto: Long? = null, picked: Uri? = null) {
        // The start photo is stored per user in ChatNavArgs before composition, so the screen can
        // read it when it opens.
        ChatNavArgs.putGalleryStartPhoto(userId, startPhoto)
        // The owner is built even when picked is null, so every screen gets the same kind of
        // registry owner.
        val owner = answeringResults { picked }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                QchatTheme { ProfileGalleryScreen(userId = userId, title = "Bob", onBack = {}) }
            }
        }
    }

    @Test
    fun `G1 shows a user's gallery and opens the photo handed over`() {
        signIn("bob")
        val photo = upload()
        signIn("ann")
        screen(bob, startPhoto = photo)
        until { shows("Фото") }
        assertTrue(shows("Галерея Bob"))
        assertTrue(!shows("В галерее нет ни одного фото"))
        // Exactly one node with this text sits inside a dialog, which is the viewer opened on the
        // photo passed in.
        compose.onAllNodes(hasText("Фото") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().single()
    }

    @Test
    fun `G2 uploads a picked photo to my gallery`() {
        // A temporary file of three bytes, so the upload only needs a readable file.
        val file = File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        screen(ann, picked = Uri.fromFile(file))
        until { shows("В галерее нет ни одного фото") }
        compose.onNodeWithContentDescription("Добавить фото").performClick()
        until { !shows("В галерее нет ни одного фото") }
        // Checked on the server, where Ann's gallery now holds one photo.
        assertEquals(1, runBlocking { api.myGallery() }.photos.size)
    }

    @Test
    fun `an upload whose file can't be read adds nothing`() {
        // The path cannot be read, so the add button must become usable again and the gallery must
        // stay empty locally and on the server.
        screen(ann, picked = Uri.fromFile(File("/nonexistent/none.jpg")))
        until { shows("В галерее нет ни одного фото") }
        compose.onNodeWithContentDescription("Добавить фото").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Добавить фото").assertIsEnabled()
        assertTrue(shows("В галерее нет ни одного фото"))
        assertTrue(runBlocking { api.myGallery() }.photos.isEmpty())
    }

    @Test
    fun `G3 deletes my photo from the viewer`() {
        val photo = upload()
        screen(ann, startPhoto = photo)
        until { shows("Фото") }
        // Ann owns this photo, so index 1 is delete.
        dialogButton(1).performClick()
        until { shows("В галерее нет ни одного фото") }
        assertTrue(runBlocking { api.myGallery() }.photos.isEmpty())
    }

    @Test
    fun `G4 likes a user's photo`() {
        signIn("bob")
        val photo = upload()
        signIn("ann")
        screen(bob, startPhoto = photo)
        // Also waiting for the count 0 makes sure the like button is loaded before the tap.
        until { shows("Фото") && shows("0") }
        // Ann is viewing Bob's photo, so index 1 is like.
        dialogButton(1).performClick()
        until { shows("1") }
        val p = runBlocking { api.userGallery(bob) }.photos.single()
        assertEquals(1, p.likeCount)
        assertTrue(p.likedByMe)
    }

    @Test
    fun `G5 reads a photo's comments and adds one`() {
        signIn("bob")
        val photo = upload()
        // Bob comments on his own photo first, so the comment is there before Ann opens it.
        runBlocking { api.addGalleryComment(photo, CreateGalleryCommentRequest("first!")) }
        signIn("ann")
        screen(bob, startPhoto = photo)
        until { shows("first!") }
        // The padded input is stored as "nice" without the spaces, as the assertion below shows.
        compose.onNode(hasSetTextAction()).performTextInput("  nice  ")
        // Ann is not the owner here, so index 2 is send.
        dialogButton(2).performClick()
        until { shows("nice") }
        // Comments come back in the order they were written.
        assertEquals(listOf("first!", "nice"), runBlocking { api.galleryComments(photo) }.map { it.body })
    }

    @Test
    fun `G6 denies a user by username and lets them back in`() {
        screen(ann)
        until { shows("Запретить пользователя") }
        // Both the spaces and the @ are dropped before the name is looked up, because the denied
        // list ends up holding Bob's id.
        compose.onNode(hasSetTextAction()).performTextInput(" @bob ")
        compose.onNode(hasSetTextAction()).performImeAction()
        until { shows("@bob") }
        assertEquals(listOf(bob), runBlocking { api.myGallery() }.deniedUserIds)
        // The remove button is the clickable sibling of the @bob row that is not a text field.
        compose.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText("@bob"))).performClick()
        until { !shows("@bob") }
        assertTrue(runBlocking { api.myGallery() }.deniedUserIds.isEmpty())
    }

    @Test
    fun `G7 the profile preview shows photos with their likes and opens one`() {
        val photo = upload()
        signIn("bob")
        // Bob likes Ann's photo, so her preview shows one like.
        runBlocking { api.likeGalleryPhoto(photo) }
        var opened: Long? = null
        compose.setContent { QchatTheme { ProfileGalleryPreview(userId = ann, onOpenAll = {}, onOpenPhoto = { opened = it }) } }
        until { shows("♥ 1") }
        // The preview holds a single photo, so this one match is that photo.
        compose.onNodeWithContentDescription("Фото галереи").performClick()
        until { opened != null }
        assertEquals(photo, opened)
    }

    @Test
    fun `a denied user sees the preview closed`() {
        upload()
        // Ann, as the owner, denies Bob before he signs in.
        runBlocking { api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(deniedUserIds = listOf(bob))) }
        signIn("bob")
        compose.setContent { QchatTheme { ProfileGalleryPreview(userId = ann, onOpenAll = {}, onOpenPhoto = {}) } }
        until { shows("Галерея закрыта") }
    }
}
