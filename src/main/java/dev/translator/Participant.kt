package dev.translator

import org.json.JSONObject

// One phone in the room, decoded from JSON by [from].
data class Participant(
    val id: String,
    val name: String,
    val paused: Boolean,
) {
    companion object {
        fun from(json: JSONObject): Participant = Participant(
            id = json.getString("id"),
            name = json.optString("name"),
            paused = json.optBoolean("paused"),
        )
    }
}
