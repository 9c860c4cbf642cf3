/*
 * Unit tests for rules that need no device. They cover how TranscriptLog groups deltas into lines,
 * what statusLine and describe print, how connection failures are worded, and how NoiseGate opens,
 * holds and closes.
 */
package dev.translator

import java.io.IOException
import java.net.UnknownHostException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun transcriptKeepsOneLinePerSpeakerTurn() {
        var now = 0L
        // The log reads the local now as its clock, so every gap between deltas is set by hand.
        val log = TranscriptLog { now }
        fun add(text: String, speaker: String = "Ana", kind: String = "input", direction: String = "zh", close: Boolean = false) =
            log.append(direction, kind, text, close, TranscriptSpeaker(speaker, speaker), null)
        // Ana's two inputs join as 你好吗, and her output fills that same line's translation.
        add("你好"); add("Hello", kind = "output"); add("吗")
        add("Hi", speaker = "Bo")
        // A gap of 3,001 ms starts a new line for the same speaker.
        now += 3_001; add("again", speaker = "Bo")
        // An empty final delta closes the line, so "closed" opens another.
        add("", close = true, speaker = "Bo"); add("closed", speaker = "Bo")
        // A second direction opens its own line, so ab and xyz grow side by side.
        add("a"); add("x", direction = "en")
        now += 1_000; add("b"); add("y", direction = "en") // not last, within 1.5 s
        now += 1_600; add("z", direction = "en") // last: only 3 s ends it
        add("c") // not last, after 1.6 s
        assertEquals(
            listOf("你好吗/Hello", "Hi/", "again/", "closed/", "ab/", "xyz/", "c/"),
            log.snapshot().map { "${it.source}/${it.translated}" },
        )
        // Seven earlier lines plus 200 new ones. With "0" now first, only the last 200 are kept.
        repeat(200) { add("", close = true); add("$it") }
        assertEquals("0", log.snapshot().first().source)
    }

    /**
     * A voice heard on phone p1; the fields these tests don't vary are fixed.
     */
    private fun voice(enabled: Boolean = true, confirmed: Boolean = true, speaking: Boolean = false, session: String = "idle", utterances: Int = 1, speechMs: Long = 400) =
        Voice("v", "Ana", VoiceOrigin.PHONE, Role.MANDARIN, confirmed, enabled, "p1", speaking, utterances, speechMs, 0, 0, false, session)

    @Test
    fun statusLineAndVoiceRows() {
        val voices = listOf(voice(speaking = true), voice(confirmed = false), voice(enabled = false))
        assertEquals("Paused — your mic is off and you hear nothing", statusLine(true, voices, voices.take(1), true))
        // Only the first voice is both enabled and confirmed. With translateUnconfirmed off, that
        // makes 1 of 3.
        assertEquals("1 of 3 voices translating", statusLine(false, voices, emptyList(), false))
        // 400 ms shows as 1s, p1 is named by its participant, and muted appears in place of
        // speaking now.
        assertEquals("heard once · 1s · via Table · muted", describe(voice(enabled = false, speaking = true), listOf(Participant("p1", "Table", false))))
        assertEquals("heard 2 times · 3s · speaking now", describe(voice(speaking = true, utterances = 2, speechMs = 2500), emptyList()))
        assertEquals("heard once · 1s · connecting…", describe(voice(session = "reconnecting", confirmed = false), emptyList()))
    }

    @Test
    fun connectionFailuresNameTheHost() {
        val url = "wss://relay.example/ws"
        val rejected = Response.Builder().request(Request.Builder().url("https://relay.example/").build())
            .protocol(Protocol.HTTP_1_1).code(403).message("").build()
        assertEquals("Server rejected the connection (HTTP 403)", describeConnectionFailure(url, UnknownHostException(), rejected))
        // An IOException mentioning CLEARTEXT is described with the host taken from the URL.
        assertEquals("This build only allows wss:// — relay.example was reached over plain ws://", describeConnectionFailure(url, IOException("CLEARTEXT"), null))
        assertEquals("Can't reach nowhere (boom)", describeConnectionFailure("nowhere", IOException("boom"), null))
    }

    @Test
    fun noiseGateOpensOverTheNoiseHoldsAndCloses() {
        val gate = NoiseGate()
        fun pass(amplitude: Int) = gate.pass(tone(amplitude, 320), 320)
        gate.minOpenLevel = NoiseGate.fromDb(-30.0)
        assertEquals(gate.minOpenLevel, gate.openLevel, 0.0)
        // Amplitude 1000 has an RMS of about 0.022, roughly -33 dB, which is under the -30 dB
        // minimum. Once the floor has crept up to it, three times that, about 0.065, becomes the
        // open level.
        repeat(3000) { assertFalse(pass(1000)) } // steady noise under the minimum
        assertEquals(gate.level * 3, gate.openLevel, 1e-3)
        // Amplitude 2000 gives about 0.043, still under 0.065.
        assertFalse(pass(2000))
        assertTrue(pass(8000))
        // Hold is 16000 × 300 / 1000 = 4800 samples. Fourteen silent frames of 320 leave 320, so
        // the gate is still open; the fifteenth reaches 0.
        repeat(14) { assertTrue("held for 300 ms", pass(0)) }
        assertFalse(pass(0))
        // toDb is 20·log10, so a level of 0.1 is exactly -20 dB.
        assertEquals(-20.0, NoiseGate.toDb(0.1), 1e-9)
    }
}
