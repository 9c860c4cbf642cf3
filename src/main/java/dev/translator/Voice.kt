/*
 * Holds one voice's identity, language, status and speech counters, built from a JSON object by
 * the companion decoder, which maps the origin string through VoiceOrigin.
 */
package dev.translator

import org.json.JSONObject

// One voice, decoded from JSON by [from].
data class Voice(
    val id: String,
    val label: String,
    val origin: VoiceOrigin,
    val language: Role,
    val confirmed: Boolean,
    val enabled: Boolean,
    val heardOnId: String?,
    val speaking: Boolean,
    val utterances: Int,
    val speechMs: Long,
    val firstHeardAt: Long,
    val lastHeardAt: Long,
    val hasSample: Boolean,
    val session: String,
) {
    companion object {
        /**
         * Only id is required: getString throws JSONException when it is absent. Missing booleans
         * and counters read as false or zero, except enabled, which defaults to true, and session,
         * which defaults to idle. Any origin other than phone becomes RECOGNISED.
         */
        fun from(json: JSONObject): Voice = Voice(
            id = json.getString("id"),
            label = json.optString("label"),
            origin = VoiceOrigin.of(json.optString("origin")),
            language = Role.of(json.optString("language")),
            confirmed = json.optBoolean("confirmed"),
            enabled = json.optBoolean("enabled", true),
            heardOnId = json.stringOrNull("heardOnId"),
            speaking = json.optBoolean("speaking"),
            utterances = json.optInt("utterances"),
            speechMs = json.optLong("speechMs"),
            firstHeardAt = json.optLong("firstHeardAt"),
            lastHeardAt = json.optLong("lastHeardAt"),
            hasSample = json.optBoolean("hasSample"),
            session = json.optString("session", "idle"),
        )
    }
}
