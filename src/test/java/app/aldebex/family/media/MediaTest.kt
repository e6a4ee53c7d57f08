package app.aldebex.family.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.aldebex.family.AppComposeRule
import app.aldebex.family.FamilyApp
import app.aldebex.family.MainActivity
import app.aldebex.family.R
import app.aldebex.family.openFromCare
import app.aldebex.family.signInToDemo
import app.aldebex.family.tap
import app.aldebex.family.waitFor
import app.aldebex.family.waitForText
import app.aldebex.model.MessageKind
import app.aldebex.network.ApiResult
import java.io.File
import java.time.Duration
import app.aldebex.family.data.repo.MediaRepository
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** The microphone the test host lacks: a stopped recording leaves a one-second clip where the app asked for it. */
@Implements(MediaRecorder::class)
class RecordingMic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(4096) { it.toByte() })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(outputPath), ShadowMediaPlayer.MediaInfo(1_000, 0))
    }
}

/** Messages, photo check-ins and voice notes with the demo's senior, opened as the app opens them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @get:Rule val compose = AppComposeRule()

    private val app = ApplicationProvider.getApplicationContext<FamilyApp>()

    private fun sentToSenior(kind: MessageKind) = runBlocking {
        app.container.seniors.snapshot().any { s -> app.container.media.messages(s.seniorId).first().any { it.kind == kind } }
    }

    private fun jpeg() = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()

    private fun firstSeniorId() = (runBlocking { app.container.seniors.refresh() } as ApiResult.Success).value.first().seniorId

    @Test fun aTextAndAPickedPhotoGoToTheSenior() {
        app.signInToDemo()
        // A photo sent with a caption shows both.
        runBlocking { app.container.media.sendPhoto(firstSeniorId(), jpeg(), 8, 8, "For you") }
        val main = compose.openFromCare(R.string.care_messages, signIn = false)
        compose.waitFor(hasText("For you"))
        compose.onNode(hasSetTextAction()).performTextInput("Hello Maman")
        compose.onNode(hasContentDescription(app.getString(R.string.action_send))).performClick()
        // The bubble comes into view and the draft clears.
        compose.waitFor { runCatching { compose.onNode(hasText("Hello Maman") and !hasSetTextAction()).assertIsDisplayed() }.isSuccess }

        val photo = File(app.cacheDir, "picked.jpg")
        photo.outputStream().use { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.onNode(hasContentDescription(app.getString(R.string.messages_send_photo))).performClick()
        main.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitFor { sentToSenior(MessageKind.PHOTO) }
        compose.tap(R.string.messages_album)
        compose.waitFor(hasContentDescription(app.getString(R.string.messages_album_photo)))
    }

    /**
     * Scrolls to the list's load-more row until [loaded] says the older items came in: a first
     * page with more behind it leaves the pages open, only a loaded last page closes them.
     */
    private fun pageIn(more: Int, loaded: () -> Boolean) = compose.waitFor {
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(app.getString(more))) }
        loaded()
    }

    /** More than a page of photos sent beforehand: the older messages and album items load as the lists reach their ends. */
    @Test fun olderMessagesAndAlbumItemsPageIn() {
        app.signInToDemo()
        val sid = firstSeniorId()
        val jpeg = jpeg()
        runBlocking { coroutineScope { repeat(MediaRepository.PAGE) { launch { app.container.media.sendPhoto(sid, jpeg, 8, 8, null) } } } }
        val media = app.container.media
        compose.openFromCare(R.string.care_messages)
        pageIn(R.string.messages_load_older) { !runBlocking { media.canLoadMoreMessages(sid).first() } }
        compose.tap(R.string.messages_album)
        pageIn(R.string.action_load_more) { !runBlocking { media.canLoadMoreAlbum(sid).first() } }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aPhotoAskedFromHomeArrivesAndALaterAskIsWithdrawn() {
        app.signInToDemo()
        ActivityScenario.launch(MainActivity::class.java)
        compose.tap(R.string.qa_photo)
        // Asked on opening; the demo's senior agrees and the photo arrives beside the earlier one.
        compose.waitForText(R.string.photo_step_asked)
        compose.waitFor(hasText(app.getString(R.string.photo_step_asked)), gone = true)
        assertEquals(2, compose.onAllNodes(hasText(app.getString(R.string.photo_step_arrived))).fetchSemanticsNodes().size)
        compose.tap(R.string.photo_request)
        compose.tap(R.string.photo_withdraw)
        compose.waitForText(R.string.photo_step_cancelled)
        // An earlier ask the senior declined is listed as such.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(app.getString(R.string.photo_history_declined)))
    }

    @Config(shadows = [RecordingMic::class])
    @Test fun aVoiceNoteIsRecordedPlayedBackAndSent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.openFromCare(R.string.qa_voice)
        compose.tap(R.string.voice_tap_record)
        compose.waitForText(R.string.voice_tap_stop)
        // Longer than the shortest clip kept, by both clocks.
        repeat(8) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        compose.tap(R.string.voice_tap_stop)
        compose.tap(R.string.voice_play)
        compose.waitForText(R.string.voice_pause)
        // Back to play once the clip has played through.
        compose.waitForText(R.string.voice_play)
        compose.tap(R.string.action_send)
        compose.waitFor { sentToSenior(MessageKind.VOICE) }
    }
}
