/*
 * One transcript entry whose source and translated text grow as deltas arrive, stamped by lastAt.
 */
package dev.translator

data class TranscriptLine(
    val id: Long,
    val direction: String,
    val speakerId: String?,
    val speakerName: String,
    val heardOnId: String?,
    val source: String,
    val translated: String,
    val lastAt: Long,
)
