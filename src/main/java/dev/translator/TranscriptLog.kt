/*
 * Keeps a list of at most 200 lines plus, per direction, the id of the one line still open for
 * appending. Each append either closes that direction's turn, extends the open line or starts a
 * new one. The clock passed in as now stamps lastAt and decides where turns break.
 */
package dev.translator

//
//  Coalesces streamed transcript deltas into lines: a line per speaker turn,
//  not per delta.
//
class TranscriptLog(private val now: () -> Long = { System.currentTimeMillis() }) {
    // A same-speaker line stays open only while deltas arrive less than 3 s apart.
    private val turnGapMs = 3_000L
    // The shorter gap applies once another line has been added after the open one.
    private val interleaveGapMs = 1_500L

    private val lines = mutableListOf<TranscriptLine>()
    // Stores ids rather than indices because trimming the oldest lines shifts indices.
    private val openByDirection = mutableMapOf<String, Long>()
    private var nextId = 1L

    fun snapshot(): List<TranscriptLine> = lines.toList()

    fun clear() {
        lines.clear()
        openByDirection.clear()
    }

    fun append(
        direction: String,
        kind: String,
        text: String,
        closeTurn: Boolean,
        speaker: TranscriptSpeaker?,
        heardOnId: String?,
    ) {
        if (closeTurn) {
            openByDirection.remove(direction) // a closed turn never merges later
            return
        }
        if (text.isEmpty()) return

        // A stored id whose line was trimmed gives -1 here, so a fresh line is started.
        val openIdx = openByDirection[direction]?.let { id -> lines.indexOfFirst { it.id == id } } ?: -1
        openIdx.takeIf { it >= 0 }?.let { idx ->
            if (startsNewTurn(lines[idx], idx, speaker?.id)) openByDirection.remove(direction)
        }

        // Looked up again because startsNewTurn may have just dropped the open entry.
        val idx = openByDirection[direction]?.let { id -> lines.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
        if (idx == null) {
            val fresh = TranscriptLine(
                id = nextId++, direction = direction, speakerId = speaker?.id,
                speakerName = speaker?.name ?: "Someone", heardOnId = heardOnId,
                source = if (kind == "input") text else "", translated = if (kind == "output") text else "",
                lastAt = now(),
            )
            lines.add(fresh)
            openByDirection[direction] = fresh.id
            // Removes the oldest lines first; an open id left pointing at a removed line is caught
            // by the -1 checks above.
            while (lines.size > 200) lines.removeAt(0) // keep at most 200 lines
            return
        }
        val line = lines[idx]
        // Input deltas extend source and output deltas extend translated; any other kind only
        // refreshes lastAt.
        lines[idx] = line.copy(
            source = if (kind == "input") line.source + text else line.source,
            translated = if (kind == "output") line.translated + text else line.translated,
            lastAt = now(),
        )
    }

    private fun startsNewTurn(open: TranscriptLine, index: Int, speakerId: String?): Boolean {
        // Two null speaker ids count as the same speaker; with the same speaker and a line last
        // touched 2 s ago, it continues if it is the last line but splits if another line follows,
        // since 2000 > 1500.
        if (open.speakerId != speakerId) return true
        val gap = now() - open.lastAt
        if (index != lines.lastIndex && gap > interleaveGapMs) return true
        return gap > turnGapMs
    }
}
