package dev.translator

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

object RoomClient : WebSocketListener() {
    val connection = MutableStateFlow(Connection.IDLE)
    val state = MutableStateFlow(RoomState())
    val me = MutableStateFlow<Participant?>(null)
    val transcript = MutableStateFlow<List<TranscriptLine>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    val voices = MutableStateFlow<List<Voice>>(emptyList())
    val translateUnconfirmed = MutableStateFlow(true)
    val identifyVoices = MutableStateFlow(false)
    val recording = MutableStateFlow(false)
    val alwaysSendAudio = MutableStateFlow(false)
    val micLevel = MutableStateFlow(0.0)

    /** Derived from the room state, so departures can't leave a stale pause behind. */
    val paused: Boolean get() = me.value?.let { mine ->
        state.value.participants.firstOrNull { it.id == mine.id }?.paused
    } ?: false

    private val log = TranscriptLog()
    val audio = AudioEngine { pcm ->
        val ws = socket ?: return@AudioEngine
        // Too far behind to be worth catching up on.
        if (ws.queueSize() > MAX_QUEUED_UPLINK_BYTES) return@AudioEngine
        ws.send(pcm.toByteString())
    }
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // streaming
        .build()
    private var socket: WebSocket? = null
    private var url = "wss://rooms.example/ws"
    private var name = ""
    private var role = Role.MANDARIN
    private var wantConnection = false
    private var backoffMs = 500L
    private var levelReporter: Thread? = null

    fun connect(url: String, name: String, role: Role) {
        this.url = url
        this.name = name
        this.role = role
        wantConnection = true
        // Clearing the old error here keeps a failure from the last session off the new attempt.
        error.value = null
        audio.start()
        startReportingLevel()
        open()
    }

    fun disconnect() {
        // Cleared before closing, so a retry waiting to reopen stops; the closing socket's own
        // callbacks are ignored once it is no longer the current one.
        wantConnection = false
        socket?.close(1000, "left")
        socket = null
        audio.stop()
        error.value = null
        connection.value = Connection.CLOSED
        me.value = null
        log.clear()
        transcript.value = emptyList()
        voices.value = emptyList()
    }

    fun setPaused(value: Boolean) {
        // Flushing before the message goes out keeps queued audio from playing after a pause.
        if (value) audio.flush()
        send(JSONObject().put("type", "setPaused").put("paused", value))
    }

    /** Every field but the id is optional: send only what changed. */
    fun updateVoice(
        voiceId: String,
        label: String? = null,
        language: Role? = null,
        confirmed: Boolean? = null,
        enabled: Boolean? = null,
    ) {
        val message = JSONObject().put("type", "updateVoice").put("voiceId", voiceId)
        // A blank or whitespace-only label is left out, so it cannot clear an existing label.
        label?.trim()?.takeIf { it.isNotEmpty() }?.let { message.put("label", it) }
        language?.let { message.put("language", it.wire) }
        confirmed?.let { message.put("confirmed", it) }
        enabled?.let { message.put("enabled", it) }
        send(message)
    }

    /** Merge one voice into another. */
    fun mergeVoices(voiceId: String, intoId: String) =
        send(JSONObject().put("type", "mergeVoices").put("voiceId", voiceId).put("intoId", intoId))

    /** Ask the server to forget a voice. */
    fun forgetVoice(voiceId: String) =
        send(JSONObject().put("type", "forgetVoice").put("voiceId", voiceId))

    /** Ask the server for a sample clip of one voice. */
    fun requestVoiceSample(voiceId: String) =
        send(JSONObject().put("type", "requestVoiceSample").put("voiceId", voiceId))

    fun setTranslateUnconfirmed(value: Boolean) =
        send(JSONObject().put("type", "setTranslateUnconfirmed").put("translateUnconfirmed", value))

    fun setIdentifyVoices(value: Boolean) =
        send(JSONObject().put("type", "setIdentifyVoices").put("identifyVoices", value))

    fun setAlwaysSendAudio(value: Boolean) =
        send(JSONObject().put("type", "setAlwaysSendAudio").put("alwaysSendAudio", value))

    /** While a connection is wanted, reports the mic level and the gate's open
     *  level to the server in dB; nothing is sent before `me` is set. */
    private fun startReportingLevel() {
        // Only one reporter runs at a time. The thread clears this field when it exits, so a later
        // connect can start a new one.
        if (levelReporter != null) return
        val thread = Thread {
            while (wantConnection) {
                // Levels are sent only after "joined" has set me.
                if (me.value == null) {
                    Thread.sleep(200)
                    continue
                }
                val gate = audio.gate
                micLevel.value = gate.level
                // Both values are floored at -120 dB, so very quiet input never reports below
                // that.
                send(
                    JSONObject().put("type", "micLevel")
                        .put("levelDb", NoiseGate.toDb(gate.level).coerceAtLeast(-120.0))
                        .put("thresholdDb", NoiseGate.toDb(gate.openLevel).coerceAtLeast(-120.0))
                )
                Thread.sleep(REPORT_INTERVAL_MS)
            }
            levelReporter = null
        }
        thread.isDaemon = true
        thread.start()
        levelReporter = thread
    }

    /**
     * The APK lives on the same host as the room server. Derived from the room
     * URL; a URL that doesn't parse falls back to naive concatenation.
     */
    fun getUpdateUrl(): String {
        val http = url.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http")
        val base = http.toHttpUrlOrNull()
            ?: return "$http/translator.apk"
        // Replace the path and drop any query.
        return base.newBuilder().encodedPath("/translator.apk").query(null).build().toString()
    }

    @Synchronized
    private fun open() {
        // Backoff sits at 500 ms only before any retry has run or after onOpen resets it, so the
        // first attempt shows CONNECTING and every later one shows RECONNECTING.
        connection.value = if (backoffMs == 500L) Connection.CONNECTING else Connection.RECONNECTING
        socket = http.newWebSocket(Request.Builder().url(url).build(), this)
    }

    private fun send(message: JSONObject) {
        socket?.send(message.toString())
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A successful open restarts the backoff, so a later drop retries quickly again.
        backoffMs = 500L
        connection.value = Connection.OPEN
        send(JSONObject().put("type", "join").put("name", name).put("role", role.wire))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Text that isn't a JSON object is ignored, as are unknown types.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("type")) {
            "joined" -> me.value = Participant.from(json.getJSONObject("you"))
            "state" -> {
                val participants = json.getJSONArray("participants")
                val sessions = json.optJSONObject("sessions")
                state.value = RoomState(
                    participants = (0 until participants.length()).map {
                        Participant.from(participants.getJSONObject(it))
                    },
                    active = json.optBoolean("active"),
                    sessions = sessions?.keys()?.asSequence()
                        ?.associateWith { sessions.getString(it) } ?: emptyMap(),
                )
                audio.setLive(json.optBoolean("active"))
                val isRecording = json.optBoolean("recording")
                val alwaysSend = json.optBoolean("alwaysSendAudio")
                // The gate is bypassed while the room records or always sends audio.
                audio.setUngated(isRecording || alwaysSend)
                recording.value = isRecording
                alwaysSendAudio.value = alwaysSend
            }
            "voices" -> {
                val list = json.getJSONArray("voices")
                voices.value = (0 until list.length()).map { Voice.from(list.getJSONObject(it)) }
                // Absent fields fall back to translate unconfirmed on and identify voices off.
                translateUnconfirmed.value = json.optBoolean("translateUnconfirmed", true)
                identifyVoices.value = json.optBoolean("identifyVoices", false)
            }
            "voiceSample" -> {
                // A requested clip of one voice; one that fails to decode is dropped.
                runCatching { json.optString("pcm").decodeVoiceSample() }.getOrNull()?.let(audio::playSample)
            }
            "micThreshold" -> {
                // The server's minimum open level in dB; ignored when absent.
                val db = json.optDouble("thresholdDb", Double.NaN)
                if (!db.isNaN()) audio.gate.minOpenLevel = NoiseGate.fromDb(db)
            }
            "error" -> {
                error.value = json.optString("message")
                // A fatal error stops retries, so the close that follows ends in CLOSED.
                if (json.optBoolean("fatal")) wantConnection = false
            }
            "transcript" -> appendTranscript(json)
            "flushAudio" -> audio.flush()
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Binary frames carry audio for playback.
        audio.enqueue(bytes.toByteArray())
    }

    @Synchronized
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A socket already left or replaced must not start a reconnect beside the current one.
        if (webSocket !== socket) return
        error.value = describeConnectionFailure(url, t, response)
        scheduleReconnect()
    }

    // OkHttp reports onClosed only once both sides have closed, so the server's close is answered.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== socket) return
        // 1000 is a normal close and sets no error. Others read "Disconnected (1006)" or
        // "Disconnected (1011: reason)".
        if (code != 1000) error.value = "Disconnected ($code" + (if (reason.isBlank()) ")" else ": $reason)")
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (!wantConnection) {
            connection.value = Connection.CLOSED
            return
        }
        connection.value = Connection.RECONNECTING
        // The delay is read before doubling, so the first retry waits 500 ms, not 1000.
        val wait = backoffMs
        // Delays double up to a 10 s cap: 500, 1000, 2000, 4000, 8000, then 10000 ms for each
        // later try.
        backoffMs = min(backoffMs * 2, 10_000L)
        val dropped = socket
        Thread {
            Thread.sleep(wait)
            // A disconnect or a new connect during the sleep stops the retry from reopening.
            if (wantConnection && socket === dropped) open()
        }.start()
    }

    private fun appendTranscript(json: JSONObject) {
        log.append(
            direction = json.getString("direction"),
            kind = json.getString("kind"),
            text = json.optString("text"),
            closeTurn = json.optBoolean("final"),
            speaker = json.optJSONObject("speaker")?.let(TranscriptSpeaker::from),
            heardOnId = json.stringOrNull("heardOnId"),
        )
        // Each change publishes a fresh snapshot, so collectors never see the log mutate.
        transcript.value = log.snapshot()
    }

    private const val MAX_QUEUED_UPLINK_BYTES = 128 * 1024L
    private const val REPORT_INTERVAL_MS = 200L
}

/**
 * Turns a WebSocket failure into a message the user can act on, naming the
 * server's host.
 */
fun describeConnectionFailure(url: String, t: Throwable, response: Response?): String {
    // Same scheme rewrite as getUpdateUrl, because toHttpUrlOrNull parses only http and https. A
    // URL that still fails is shown whole.
    val host = url.replaceFirst(Regex("^ws", RegexOption.IGNORE_CASE), "http")
        .toHttpUrlOrNull()?.host ?: url
    val detail = t.message.orEmpty()
    // Order matters: any HTTP response means the server was reached, so it wins over the exception
    // type.
    return when {
        // An HTTP response arrived instead of an upgrade.
        response != null -> "Server rejected the connection (HTTP ${response.code})"
        t is UnknownHostException -> "Can't find $host — check the server address"
        t is SocketTimeoutException -> "$host isn't responding — it may be down"
        // Cleartext traffic was refused: the URL was plain ws://.
        detail.contains("CLEARTEXT", ignoreCase = true) ->
            "This build only allows wss:// — $host was reached over plain ws://"
        t is SSLException ->
            "Secure connection to $host failed (${detail.ifBlank { "TLS error" }})"
        t is ConnectException -> "Can't reach $host — it may be down"
        else -> "Can't reach $host" + (if (detail.isBlank()) "" else " ($detail)")
    }
}
