package dev.translator

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

//
//  The call's sound: captures the microphone as 16-bit mono PCM through the
//  noise gate to onPcm, and plays the server's audio in the order it came.
//
class AudioEngine(private val onPcm: (ByteArray) -> Unit) {
    val gate = NoiseGate()

    @Volatile private var live = false
    @Volatile private var ungated = false
    @Volatile private var track: AudioTrack? = null
    private val playback = LinkedBlockingQueue<ByteArray>()
    private var threads = emptyList<Thread>()

    fun setLive(value: Boolean) { live = value }

    fun setUngated(value: Boolean) { ungated = value }

    @Synchronized
    fun start() {
        if (threads.isNotEmpty()) return
        threads = listOf(thread(name = "mic") { capture() }, thread(name = "speaker") { play() })
    }

    /** Each thread frees its own device on the way out; joined so a new start finds them free. */
    @Synchronized
    fun stop() {
        threads.forEach { it.interrupt(); it.join(1_000) }
        threads = emptyList()
        playback.clear()
    }

    fun enqueue(pcm: ByteArray) { playback.add(pcm) }

    fun playSample(pcm: ByteArray) = enqueue(pcm)

    /** Drops what is queued and what the track holds but hasn't played. */
    fun flush() {
        playback.clear()
        track?.run { pause(); flush(); play() }
    }

    private fun capture() {
        // Without the microphone permission the recorder doesn't initialise: the call goes on
        // without capture.
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME_SAMPLES * 2 * 8,
            )
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return
        val frame = ShortArray(FRAME_SAMPLES)
        try {
            record.startRecording()
            while (!Thread.currentThread().isInterrupted) {
                val n = record.read(frame, 0, frame.size)
                if (n < 0) break
                val open = gate.pass(frame, n)
                if (!live || !(open || ungated)) continue
                val pcm = ByteArray(n * 2)
                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame, 0, n)
                onPcm(pcm)
            }
        } finally {
            record.release()
        }
    }

    private fun play() {
        val format = AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val out = AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(FRAME_SAMPLES * 2 * 8).build()
        track = out
        try {
            out.play()
            while (true) {
                val pcm = playback.take()
                out.write(pcm, 0, pcm.size)
            }
        } catch (_: InterruptedException) {
            // stop()
        } finally {
            track = null
            out.release()
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val FRAME_SAMPLES = SAMPLE_RATE / 50 // 20 ms
    }
}
