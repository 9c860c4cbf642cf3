package dev.translator

import org.json.JSONObject

// The voice a transcript delta belongs to.
data class TranscriptSpeaker(
    val id: String,
    val name: String,
) {
    companion object {
        fun from(json: JSONObject): TranscriptSpeaker = TranscriptSpeaker(
            id = json.getString("id"),
            name = json.optString("name"),
        )
    }
}
