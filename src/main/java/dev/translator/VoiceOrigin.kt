package dev.translator

// Where a voice came from.
enum class VoiceOrigin {
    PHONE,
    RECOGNISED;

    companion object {
        /**
         * Only exactly "phone" maps to PHONE; null or any other value gives RECOGNISED.
         */
        fun of(wire: String?): VoiceOrigin = if (wire == "phone") PHONE else RECOGNISED
    }
}
