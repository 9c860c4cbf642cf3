package dev.translator

// The language spoken at a phone, or by a voice.
enum class Role(val wire: String) {
    MANDARIN("mandarin"),
    ENGLISH("english");

    companion object {
        /** Unknown or missing values fall back to MANDARIN, the client's default. */
        fun of(wire: String?): Role = entries.firstOrNull { it.wire == wire } ?: MANDARIN
    }
}
