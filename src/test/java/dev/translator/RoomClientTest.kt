/*
 * Tests RoomClient and its AudioEngine against a RoomServer, using the fake Mic and a listener
 * that copies every AudioTrack write into played. The first test follows audio both ways: gated
 * capture out to a Peer, the peer's chunks played in order, then pausing dropping whatever is
 * still queued. The other two tests check that a fatal error ends in CLOSED with no retry, and
 * that a dropped connection is retried exactly once.
 */
package dev.translator

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import stubs.RoomServer

@RunWith(RobolectricTestRunner::class)
class RoomClientTest {
    private val server = startServer()
    private val played = ByteArrayOutputStream()
    /**
     * Three chunks of 320 samples each, 20 ms at 16 kHz, with rising amplitude. Playing them out
     * of order would change the bytes.
     */
    private val chunks = (1..3).map { tone(3000 * it, 320).pcm() }

    @Before
    fun setUp() {
        Mic.install()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.write(data) }
    }

    @After
    fun tearDown() = endCall(server)

    @Test
    fun speechGoesOutGatedAndTheRoomPlaysInOrder() {
        val bo = Peer(server.url, "Bo")
        RoomClient.connect(server.url, "Ana", Role.MANDARIN)
        // The threshold arrives after join. With the Mic silent the noise floor is 0, so openLevel
        // equals the server's minimum exactly.
        waitFor("the server's threshold") { RoomClient.audio.gate.openLevel == NoiseGate.fromDb(-40.0) }
        Mic.amplitude = 8000
        waitFor("Bo to hear Ana") { bo.heard > 0 }
        // A sine with peak 8000 has an RMS of 8000 / 32768 × 0.707, about 0.17, well over 0.1.
        waitFor("the mic level") { RoomClient.micLevel.value > 0.1 }
        Mic.amplitude = 0
        waitFor("the end of Ana's turn") { RoomClient.voices.value.singleOrNull()?.utterances == 1 }
        val ana = RoomClient.voices.value.single()
        // The new voice is unconfirmed. Its session is open only because the server starts with
        // translateUnconfirmed true.
        assertEquals(mapOf(ana.id to "open"), RoomClient.state.value.sessions)
        val heard = bo.heard
        // Half a second of silence must not add to what Bo heard.
        Thread.sleep(500)
        assertEquals("silence is gated", heard, bo.heard)
        RoomClient.setAlwaysSendAudio(true)
        waitFor("silence to be sent") { bo.heard > heard }

        chunks.forEach(bo::say)
        waitFor("Bo's speech, in order") { played.toByteArray().contentEquals(chunks.reduce(ByteArray::plus)) }

        // Pausing drops what is queued: the speaker is held on the first chunk while the rest arrive.
        played.reset()
        val release = CountDownLatch(1)
        // Every write now blocks in this listener until release, after played has taken the bytes.
        // The speaker thread stays on chunk 0 while chunks 1 and 2 wait in the queue.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> release.await() }
        chunks.forEach(bo::say)
        bo.pause()
        waitFor("Bo's pause, sent after his speech") { RoomClient.state.value.participants.any { it.paused } }
        // Pausing while chunks 1 and 2 are still queued is what the final assertion checks: only
        // chunk 0 may have been played.
        RoomClient.setPaused(true)
        release.countDown()
        // Gives the released speaker thread time to write anything that was left in its queue.
        Thread.sleep(300)
        assertArrayEquals(chunks[0], played.toByteArray())
    }

    @Test
    fun fatalErrorStopsRetries() {
        RoomClient.connect(server.url, " ", Role.MANDARIN)
        waitFor("closed") { RoomClient.connection.value == Connection.CLOSED }
        assertEquals("A name is needed to join", RoomClient.error.value)
        // Still CLOSED 700 ms later: the fatal error started no retry.
        Thread.sleep(700)
        assertEquals(Connection.CLOSED, RoomClient.connection.value)
    }

    @Test
    fun droppedConnectionIsRetriedAndOnlyOnce() {
        RoomClient.connect(server.url, "Ana", Role.MANDARIN)
        waitFor("joined") { RoomClient.me.value != null }
        RoomClient.disconnect() // and join again before the old socket has closed
        RoomClient.connect(server.url, "Ana", Role.MANDARIN)
        waitFor("joined again") { RoomClient.me.value != null }
        server.stop()
        waitFor("the drop") { RoomClient.connection.value == Connection.RECONNECTING }
        // 1001 is the close code the server sends as it stops.
        assertEquals("Disconnected (1001)", RoomClient.error.value)
        RoomClient.disconnect() // and join again while a retry waits
        RoomClient.connect(server.url, "Ana", Role.MANDARIN)
        waitFor("the retry to fail") { RoomClient.error.value == "Can't reach 127.0.0.1 — it may be down" }
        // A new server on the same port; its isReuseAddr lets it bind again right away.
        val again = RoomServer(server.port).apply { start() }
        waitFor("the retry") { RoomClient.state.value.participants.size == 1 && RoomClient.connection.value == Connection.OPEN }
        // Two more seconds with one participant show that the abandoned attempt didn't join as
        // well.
        Thread.sleep(2_000)
        assertEquals(1, RoomClient.state.value.participants.size)
        again.stop()
    }
}
