package dev.translator

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

//
//  Decides which microphone frames carry speech: it opens on a frame clearly
//  louder than the background noise (never below the server's minimum) and
//  holds open briefly, so the ends of words are not cut.
//
class NoiseGate {
    /** The last frame's RMS level, linear, full scale 1.0. */
    @Volatile var level = 0.0
        private set

    /** Set from the server's micThreshold. */
    @Volatile var minOpenLevel = fromDb(-50.0)

    private var noiseFloor = 0.0
    private var holdSamples = 0

    val openLevel: Double get() = max(noiseFloor * OPEN_MARGIN, minOpenLevel)

    /** Takes one frame of 16-bit samples and says whether it passes. */
    fun pass(frame: ShortArray, count: Int): Boolean {
        var sum = 0.0
        for (i in 0 until count) sum += (frame[i] / 32768.0).pow(2)
        level = if (count > 0) sqrt(sum / count) else 0.0
        val open = level >= openLevel
        // The floor drops at once to a quieter frame and creeps up slowly, so speech barely moves it.
        noiseFloor = if (level < noiseFloor) level else noiseFloor + (level - noiseFloor) * FLOOR_RISE
        if (open) holdSamples = AudioEngine.SAMPLE_RATE * HOLD_MS / 1000 else if (holdSamples > 0) holdSamples -= count
        return open || holdSamples > 0
    }

    companion object {
        private const val OPEN_MARGIN = 3.0 // about 10 dB over the noise
        private const val FLOOR_RISE = 0.002
        private const val HOLD_MS = 300

        fun toDb(level: Double): Double = 20 * log10(level)

        fun fromDb(db: Double): Double = 10.0.pow(db / 20)
    }
}
