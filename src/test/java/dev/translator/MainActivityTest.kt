/*
 * Drives MainActivity end to end against a RoomServer that reports recording, joining as Ana in
 * room 1 for every test. The fields start the server and run launch when the class is constructed,
 * before the @Before wait. Each test then finds views by their visible text, clicks them and polls
 * with waitFor until the screen or RoomClient reflects the server's answer. endCall tears
 * everything down afterwards.
 */
package dev.translator

import android.app.AlertDialog
import android.app.Notification
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Fields initialise in declaration order, so the server is listening before launch clicks Join
     * against its URL.
     */
    private val server = startServer(recording = true)
    private val call = launch(server.url + "?room=1", "Ana")
    private val activity = call.first
    private val service = call.second

    /**
     * Clicks the first view under within whose text equals label exactly. waitFor with a true
     * condition then idles the main looper once and returns.
     */
    private fun click(label: String, within: View = activity.window.decorView) =
        within.all().first { it is TextView && it.text == label }.performClick().also { waitFor("the click") { true } }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * A row is found through its label line, which starts with the label and " ·". Its parent is
     * the row's vertical LinearLayout.
     */
    private fun row(label: String) =
        activity.findViewById<View>(R.id.voices).all().first { it is TextView && it.text.startsWith("$label ·") }.parent as View

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Waits until RoomClient knows this phone and the recording notice has been rendered.
     */
    @Before
    fun joined() = waitFor("the room") { RoomClient.me.value != null && text(R.id.recording) == "This room is recording" }

    @After
    fun tearDown() = endCall(server)

    @Test
    fun callRunsInTheForegroundUntilLeaveFromTheScreenOrTheNotification() {
        // A second, freshly built activity shows the default server, not the URL typed into the
        // first one.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(BuildConfig.DEFAULT_SERVER, fresh.findViewById<TextView>(R.id.url).text.toString())
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Translator is listening", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        click("Update")
        assertEquals("http://127.0.0.1:${server.port}/translator.apk", shadowOf(activity).nextStartedActivity.dataString)

        click("Leave")
        assertEquals(TranslatorService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
        // The notification's Leave action is delivered to the service by hand, with start id 2.
        service.onStartCommand(shadowOf(notification.actions.single { it.title == "Leave" }.actionIntent).savedIntent, 0, 2)
        assertEquals(Connection.CLOSED, RoomClient.connection.value)
        assertNull(RoomClient.me.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun voicesAreHeardShownAndManaged() {
        val played = AtomicInteger()
        // Counts the bytes written to any AudioTrack, which shows whether the sample reached the
        // speaker.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // Amplitude 8000 is far over the server's -40 dB default. Going back to 0 lets the server
        // end the turn.
        Mic.amplitude = 8000
        waitFor("Ana speaking") { text(R.id.status) == "Ana speaking…" }
        Mic.amplitude = 0
        waitFor("Ana's turn") { text(R.id.transcript).matches(Regex("Ana: \\[.+ of speech]\n→ \\[.+ translated from mandarin]")) }
        assertEquals("1 of 1 voices translating", text(R.id.status))
        click("Rename", row("Ana"))
        dialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText("Anna")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // In all(), index 0 is the row itself and index 1 is its label line.
        waitFor("the new name") { (row("Anna").all()[1] as TextView).text.endsWith("via Ana · translating") }
        click("Play sample", row("Anna"))
        waitFor("the sample") { played.get() > 0 }

        // Bo speaks 3200 samples, which is 200 ms at 16 kHz.
        Peer(server.url, "Bo").say(tone(8000, 3200).pcm())
        waitFor("Bo's turn") { text(R.id.transcript).contains("\n\nBo: [") }
        click("Merge", row("Bo"))
        // Item 0 is the only other voice, Anna. Merging Bo into her sums the utterances to 2.
        shadowOf(dialog()).clickOnItem(0)
        waitFor("one voice") { RoomClient.voices.value.map { it.label to it.utterances } == listOf("Anna" to 2) }
        click("Mute", row("Anna"))
        waitFor("muted") { row("Anna").all().any { it is TextView && it.text == "Unmute" } }
        click("Forget", row("Anna"))
        waitFor("no voices") { RoomClient.voices.value.isEmpty() }
    }

    @Test
    fun pauseAndARoomSetting() {
        click("Pause")
        waitFor("paused") { text(R.id.status) == "Paused — your mic is off and you hear nothing" }
        click("Resume")
        waitFor("resumed") { text(R.id.pause) == "Pause" }
        // The click only sends the setting; the test waits for the server's value to come back
        // into RoomClient.
        click("Always send audio")
        waitFor("the server's answer") { RoomClient.alwaysSendAudio.value }
    }
}
