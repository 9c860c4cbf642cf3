/*
 * Immutable room snapshot; the defaults describe an empty, inactive room with no sessions.
 */
package dev.translator

data class RoomState(
    val participants: List<Participant> = emptyList(),
    val active: Boolean = false,
    val sessions: Map<String, String> = emptyMap(),
)
