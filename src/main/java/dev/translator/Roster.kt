/*
 * Turns roster data into display strings: statusLine picks one sentence for the whole room, and
 * describe joins a voice's counts, the participant it was heard on and its current state with " ·
 * ".
 */
package dev.translator

import kotlin.math.roundToLong

//
//  Pure, platform-free presentation logic for the roster: the overall status
//  sentence, and the one-line status of a voice row.
//
fun statusLine(
    paused: Boolean,
    voices: List<Voice>,
    speaking: List<Voice>,
    translateUnconfirmed: Boolean,
): String = when {
    // Branch order sets priority: a pause hides anyone speaking, and speaking hides both the empty
    // and the counting cases.
    paused -> "Paused — your mic is off and you hear nothing"
    speaking.isNotEmpty() -> "${speaking.joinToString(", ") { it.label }} speaking…"
    voices.isEmpty() -> "Listening — leave the phone where it can hear the table"
    else -> {
        // A voice counts only if enabled and either confirmed or translateUnconfirmed is set; 3
        // voices with 2 enabled and 1 confirmed give "1 of 3", or "2 of 3" with the flag.
        val on = voices.count { it.enabled && (it.confirmed || translateUnconfirmed) }
        "$on of ${voices.size} voices translating"
    }
}

fun describe(voice: Voice, participants: List<Participant>): String {
    val parts = ArrayList<String>()
    parts.add(if (voice.utterances == 1) "heard once" else "heard ${voice.utterances} times")
    // Rounds milliseconds to whole seconds with a floor of 1, so 400 ms shows "1s" and 2600 ms
    // shows "3s".
    parts.add("${(voice.speechMs.toDouble() / 1000.0).roundToLong().coerceAtLeast(1L)}s")
    // Left out when no participant id matches heardOnId.
    participants.find { it.id == voice.heardOnId }?.let { parts.add("via ${it.name}") }
    // The first matching case wins, and a confirmed, enabled, idle voice adds no state part.
    val state: String? = when {
        !voice.enabled -> "muted"
        voice.speaking -> "speaking now"
        voice.session == "open" -> "translating"
        voice.session == "connecting" || voice.session == "reconnecting" -> "connecting…"
        !voice.confirmed -> "not confirmed"
        else -> null
    }
    if (state != null) parts.add(state)
    return parts.joinToString(" · ")
}
