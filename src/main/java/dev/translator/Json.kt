package dev.translator

import java.util.Base64
import org.json.JSONObject

/** The string under [name], or null when the key is absent or JSON null. */
fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

/** A voice sample arrives as base64 of 16-bit mono PCM; a malformed one throws. */
fun String.decodeVoiceSample(): ByteArray = Base64.getDecoder().decode(this)
