/*
 * Sets up what the Robolectric tests need: a RoomServer on a free port, a microphone fed from
 * Mic.amplitude through ShadowAudioRecord, and a second phone on a plain OkHttp WebSocket. launch
 * goes through Join as a user would and builds the service from the intent that Join started.
 * waitFor idles the main looper between polls, which is how work posted to the main thread, such
 * as the activity's collectors, gets to run.
 */
package dev.translator

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.RoomServer

// What the tests share: the stand-in server, a microphone, a second phone, waiting.

fun startServer(recording: Boolean = false) =
    RoomServer(0, recording = recording).apply { start() }.also { waitFor("the server") { it.port > 0 } }

/**
 * Mic.amplitude is global to all tests, so it is reset before the call and the server are ended.
 */
fun endCall(server: RoomServer) {
    Mic.amplitude = 0
    RoomClient.disconnect()
    server.stop()
}

/**
 * A 440 Hz sine with the given peak. from continues the phase, so successive reads join without a
 * jump.
 */
fun tone(amplitude: Int, samples: Int, from: Int = 0) =
    ShortArray(samples) { (amplitude * sin(2 * PI * 440 * (from + it) / AudioEngine.SAMPLE_RATE)).toInt().toShort() }

/**
 * Little-endian: byte 2k is the low byte of sample k and byte 2k+1 its high byte, the same order
 * AudioEngine writes.
 */
fun ShortArray.pcm() = ByteArray(size * 2) { (this[it / 2].toInt() shr (8 * (it % 2))).toByte() }

/** Reads take as long as on a phone; amplitude 0 is silence. */
object Mic {
    /**
     * Volatile because the capture thread reads it while the test thread sets it.
     */
    @Volatile var amplitude = 0

    fun install() = ShadowAudioRecord.setSourceProvider {
        // at counts the samples delivered by this source, so the tone's phase carries on from one
        // read to the next.
        var at = 0
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeps as long as size samples last at 16 kHz; for example, 320 samples take 20
                // ms.
                LockSupport.parkNanos(size * 1_000_000_000L / AudioEngine.SAMPLE_RATE) // keeps stop()'s interrupt
                tone(amplitude, size, at).copyInto(a, offset)
                at += size
                // Always reports a full read. AudioEngine stops only on a negative count or an
                // interrupt.
                return size
            }
        }
    }
}

fun waitFor(what: String, condition: () -> Boolean) {
    // Ten seconds in all. The condition is checked after each idle, so anything already posted to
    // the main looper runs first.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** A user joins from the screen; the system starts the service it asked for. */
fun launch(url: String, name: String): Pair<MainActivity, TranslatorService> {
    Mic.install()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<EditText>(R.id.url).setText(url)
    activity.findViewById<EditText>(R.id.name).setText(name)
    activity.findViewById<View>(R.id.join).performClick()
    val started = shadowOf(app).nextStartedService
    // The service is built from the exact intent that Join passed to startService, with start id
    // 1.
    return activity to Robolectric.buildService(TranslatorService::class.java, started).create().startCommand(0, 1).get()
}

/**
 * Depth first, each parent before its children. MainActivityTest relies on this order when it
 * indexes into all().
 */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** Another phone in the room. */
class Peer(url: String, name: String) : WebSocketListener() {
    // Counts the bytes of binary messages only; text messages go to the listener's default
    // onMessage.
    @Volatile var heard = 0
    private val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)

    init {
        // Sent straight away; OkHttp queues messages until the socket has opened.
        socket.send("""{"type":"join","name":"$name"}""")
    }

    fun say(pcm: ByteArray) = socket.send(ByteString.of(*pcm))

    fun pause() = socket.send("""{"type":"setPaused","paused":true}""")

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the server's close so the socket can finish closing.
        webSocket.close(1000, null)
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        heard += bytes.size
    }
}
