//
//  Stand-in for the room relay server (BuildConfig.DEFAULT_SERVER): it keeps the room's state and
//  relays audio; a phone's speech over the mic threshold is its voice, and in place of recognition
//  and translation its transcript says how much was heard. Args: port [thresholdDb [recording]].
//
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.concurrent.fixedRateTimer
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class RoomServer(port: Int, private val thresholdDb: Double = -40.0, private val recording: Boolean = false) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    // Participants and voices are kept as they go on the wire. phones is also the lock, as
    // WebSocketServer.stop holds the server's own monitor while connections close.
    private val phones = LinkedHashMap<WebSocket, JSONObject>()
    private val voices = LinkedHashMap<String, JSONObject>()
    private val samples = HashMap<String, ByteArrayOutputStream>()
    private val voiceOfPhone = HashMap<String, String>()
    private val settings = JSONObject().put("alwaysSendAudio", false).put("translateUnconfirmed", true).put("identifyVoices", false)
    private var nextId = 1
    private val ticker = fixedRateTimer(daemon = true, period = 100) { endTurns() }

    val url: String get() = "ws://127.0.0.1:$port/ws"

    init {
        isReuseAddr = true
    }

    override fun onStart() = println("Room server on $url")

    override fun stop(timeout: Int, closeMessage: String) {
        ticker.cancel()
        super.stop(timeout, closeMessage)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = Unit

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = synchronized(phones) {
        if (phones.remove(conn) != null) changed()
    }

    override fun onError(conn: WebSocket?, ex: Exception) = println("error: $ex")

    override fun onMessage(conn: WebSocket, message: String) {
        synchronized(phones) {
            val phone = phones[conn]
            println("<- ${phone?.getString("name") ?: "new phone"}: $message")
            val json = JSONObject(message)
            val type = json.optString("type")
            if (type == "join") return join(conn, json.optString("name").trim(), json.optString("role"))
            if (phone == null) return
            val voice = voices[json.optString("voiceId")]
            when (type) {
                "setPaused" -> phone.put("paused", json.getBoolean("paused"))
                "setAlwaysSendAudio", "setTranslateUnconfirmed", "setIdentifyVoices" ->
                    type.removePrefix("set").replaceFirstChar(Char::lowercaseChar).let { settings.put(it, json.getBoolean(it)) }
                "updateVoice", "mergeVoices", "forgetVoice", "requestVoiceSample" -> when {
                    voice == null -> return conn.send(error("No voice ${json.optString("voiceId")}"))
                    type == "updateVoice" -> {
                        for (key in listOf("label", "language", "confirmed", "enabled")) if (json.has(key)) voice.put(key, json[key])
                        if (!voice.getBoolean("enabled")) flushOthers(voice)
                    }
                    type == "requestVoiceSample" -> return conn.send(
                        message("voiceSample").put("voiceId", voice["id"])
                            .put("pcm", Base64.getEncoder().encodeToString(samples.getValue(voice.getString("id")).toByteArray())).toString()
                    )
                    type == "forgetVoice" -> forget(voice).also { flushOthers(voice) }
                    else -> {
                        val into = voices[json.optString("intoId")]?.takeIf { it !== voice }
                            ?: return conn.send(error("No voice ${json.optString("intoId")} to merge into"))
                        for (key in listOf("utterances", "speechMs")) into.put(key, into.optLong(key) + voice.optLong(key))
                        voiceOfPhone.replaceAll { _, id -> if (id == voice["id"]) into.getString("id") else id }
                        forget(voice)
                    }
                }
                else -> return
            }
            changed()
        }
    }

    private fun join(conn: WebSocket, name: String, role: String) {
        if (name.isEmpty()) {
            conn.send(error("A name is needed to join", fatal = true))
            return conn.close(1000, "No name")
        }
        val phone = JSONObject().put("id", "p${nextId++}").put("name", name).put("paused", false).put("role", role)
        phones[conn] = phone
        conn.send(message("joined").put("you", phone).toString())
        changed()
        conn.send(message("micThreshold").put("thresholdDb", thresholdDb).toString())
    }

    private fun forget(voice: JSONObject) {
        voices.remove(voice.getString("id"))
        voiceOfPhone.values.removeAll(setOf(voice.getString("id")))
    }

    /** A paused phone's mic is off and it hears nothing; only voices with open sessions are relayed. */
    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        synchronized(phones) {
            val phone = phones[conn]?.takeUnless { it.getBoolean("paused") } ?: return
            val pcm = ByteArray(bytes.remaining()).also { bytes.get(it) }
            val phoneId = phone.getString("id")
            if (levelDb(pcm) >= thresholdDb) {
                val id = voiceOfPhone.getOrPut(phoneId) { "v${nextId++}" }
                val voice = voices.getOrPut(id) {
                    JSONObject().put("id", id).put("label", phone["name"]).put("origin", "phone").put("language", phone["role"])
                        .put("confirmed", false).put("enabled", true).put("heardOnId", phoneId).put("hasSample", true)
                }
                samples.getOrPut(id) { ByteArrayOutputStream() }.let { it.write(pcm, 0, min(pcm.size, SAMPLE_BYTES - it.size())) }
                // 32 bytes of 16 kHz 16-bit mono make a millisecond.
                voice.put("lastHeardAt", System.currentTimeMillis()).put("turnMs", voice.optLong("turnMs") + pcm.size / 32)
                if (!voice.optBoolean("speaking")) {
                    voice.put("speaking", true)
                    changed()
                }
            }
            if (voices[voiceOfPhone[phoneId]]?.let(::session) != "open") return
            broadcast(pcm, phones.filter { it.key != conn && !it.value.getBoolean("paused") }.keys)
        }
    }

    /** A turn ends after half a second without speech; its transcript goes to everyone. */
    private fun endTurns() = synchronized(phones) {
        val ended = voices.values.filter { it.optBoolean("speaking") && System.currentTimeMillis() - it.getLong("lastHeardAt") > 500 }
        for (voice in ended) {
            val ms = voice.getLong("turnMs")
            voice.put("speaking", false).put("turnMs", 0).put("utterances", voice.optInt("utterances") + 1)
                .put("speechMs", voice.optLong("speechMs") + ms)
            if (!voice.getBoolean("enabled")) continue
            val heard = "%.1f s".format(ms / 1000.0)
            transcript(voice, "input", "[$heard of speech]")
            if (session(voice) == "open") transcript(voice, "output", "[$heard translated from ${voice["language"]}]")
            transcript(voice, "input", "", final = true)
        }
        if (ended.isNotEmpty()) changed()
    }

    private fun transcript(voice: JSONObject, kind: String, text: String, final: Boolean = false) = broadcast(
        message("transcript").put("direction", voice["language"]).put("kind", kind).put("text", text).put("final", final)
            .put("heardOnId", voice["heardOnId"]).put("speaker", JSONObject().put("id", voice["id"]).put("name", voice["label"]))
    )

    private fun flushOthers(voice: JSONObject) =
        broadcast(message("flushAudio").toString(), phones.filter { it.value["id"] != voice["heardOnId"] }.keys)

    private fun session(voice: JSONObject) =
        if (voice.getBoolean("enabled") && (voice.getBoolean("confirmed") || settings.getBoolean("translateUnconfirmed"))) "open" else "idle"

    /** Everyone gets the room's state and voices after each change. */
    private fun changed() {
        voices.values.forEach { it.put("session", session(it)) }
        broadcast(
            message("state").put("participants", JSONArray(phones.values)).put("active", phones.values.any { !it.getBoolean("paused") })
                .put("sessions", JSONObject(voices.mapValues { session(it.value) })).put("recording", recording)
                .put("alwaysSendAudio", settings["alwaysSendAudio"])
        )
        broadcast(
            message("voices").put("voices", JSONArray(voices.values))
                .put("translateUnconfirmed", settings["translateUnconfirmed"]).put("identifyVoices", settings["identifyVoices"])
        )
    }

    private fun message(type: String) = JSONObject().put("type", type)

    /** The library's broadcast skips connections that have just closed. */
    private fun broadcast(message: JSONObject) = broadcast(message.toString(), phones.keys)

    private fun error(text: String, fatal: Boolean = false) = message("error").put("message", text).put("fatal", fatal).toString()

    private fun levelDb(pcm: ByteArray) = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        .let { s -> 10 * log10((0 until s.limit()).sumOf { (s[it] / 32768.0).pow(2) } / s.limit()) }

    private companion object {
        const val SAMPLE_BYTES = 16_000 * 2 * 3 // the first 3 s of 16 kHz 16-bit mono speech
    }
}

fun main(args: Array<String>) =
    RoomServer(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1)?.toDouble() ?: -40.0, args.getOrNull(2).toBoolean()).run()
