/*
 * Connects the layout's buttons and switches to RoomClient and TranslatorService, and redraws the
 * screen from RoomClient's flows. Join first checks permissions. Only once the microphone is
 * granted, either at once or in onRequestPermissionsResult, does startCall start the service and
 * then connect with the typed server, name and role. One coroutine rebuilds every text and voice
 * row whenever any of eight flows emits, another shows only the mic level, and each setting switch
 * has its own collector. All of them run in scope, which onDestroy cancels.
 */
package dev.translator

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlin.math.roundToInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

//
//  The app's one screen: join a room, then follow the call (connection,
//  status, voices, transcript) and act on it through RoomClient.
//
class MainActivity : Activity() {
    /**
     * MainScope runs on the main thread, so every collector launched below may touch views.
     * Cancelling it in onDestroy stops them all at once.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only the server field is prefilled, from the build's default server.
        find<EditText>(R.id.url).setText(BuildConfig.DEFAULT_SERVER)
        // The spinner lists every Role in declaration order, so startCall can cast selectedItem
        // straight back to Role.
        find<Spinner>(R.id.role).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, Role.entries)
        find<Button>(R.id.join).setOnClickListener { join() }
        // Toggles from RoomClient.paused as read at click time. The label follows only when render
        // runs, which happens when one of the merged flows emits.
        find<Button>(R.id.pause).setOnClickListener { RoomClient.setPaused(!RoomClient.paused) }
        // Leave doesn't call RoomClient here; it is handed to TranslatorService.stop.
        find<Button>(R.id.leave).setOnClickListener { TranslatorService.stop(this) }
        find<Button>(R.id.update).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RoomClient.getUpdateUrl())))
        }
        setting(R.id.translate_unconfirmed, RoomClient.translateUnconfirmed, RoomClient::setTranslateUnconfirmed)
        setting(R.id.identify_voices, RoomClient.identifyVoices, RoomClient::setIdentifyVoices)
        setting(R.id.always_send_audio, RoomClient.alwaysSendAudio, RoomClient::setAlwaysSendAudio)
        scope.launch {
            RoomClient.run {
                // merge emits whenever any of these eight flows emits. render reads every current
                // value rather than the emitted one, so it doesn't matter which flow fired.
                merge(connection, state, me, error, voices, transcript, translateUnconfirmed, recording)
                    .collect { render() }
            }
        }
        scope.launch {
            RoomClient.micLevel.collect {
                // Example: a level of 0.1 shows as -20 dB. Silence, level 0, gives negative
                // infinity, which coerceAtLeast turns into -120.
                text(R.id.mic, "Mic ${NoiseGate.toDb(it).coerceAtLeast(-120.0).roundToInt()} dB")
            }
        }
    }

    override fun onDestroy() {
        // The collectors are cancelled before super.onDestroy, so none of them is left running
        // against this activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * requestCode and results are ignored and the microphone grant is read again. A refused
     * notification permission therefore still starts the call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        // The microphone's foreground service needs the permission; a refusal leaves Join to ask again.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startCall()
    }

    private fun join() {
        // The notification permission exists only from API 33. Below that, takeIf gives null and
        // listOfNotNull drops it.
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= 33 },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startCall() else requestPermissions(missing.toTypedArray(), 1)
    }

    private fun startCall() {
        // The service is started before connect. Both fields are trimmed, so a name of only spaces
        // reaches connect as an empty string.
        TranslatorService.start(this)
        RoomClient.connect(
            find<EditText>(R.id.url).text.toString().trim(),
            find<EditText>(R.id.name).text.toString().trim(),
            find<Spinner>(R.id.role).selectedItem as Role,
        )
    }

    /**
     * Rebuilds all views from RoomClient's current values on each emission. The voice rows are
     * removed and built anew, with their scroll views starting at the left again.
     */
    private fun render() {
        val voices = RoomClient.voices.value
        text(R.id.connection, RoomClient.connection.value.name)
        text(R.id.error, RoomClient.error.value.orEmpty())
        text(R.id.recording, if (RoomClient.recording.value) "This room is recording" else "")
        // The speaking voices are filtered from the same voices snapshot, so the counts in the
        // status line agree with each other.
        text(R.id.status, statusLine(RoomClient.paused, voices, voices.filter { it.speaking }, RoomClient.translateUnconfirmed.value))
        text(R.id.pause, if (RoomClient.paused) "Resume" else "Pause")
        find<LinearLayout>(R.id.voices).run {
            removeAllViews()
            voices.forEach { addView(voiceRow(it)) }
        }
        // Each entry takes two lines, source then translation after an arrow, with a blank line
        // between entries.
        text(R.id.transcript, RoomClient.transcript.value.joinToString("\n\n") {
            "${it.speakerName}: ${it.source}\n→ ${it.translated}"
        })
    }

    /**
     * Each button captures this snapshot of the voice. Mute/Unmute sends the opposite of the
     * enabled value shown in this row, not of any newer one.
     */
    private fun voiceRow(voice: Voice): View {
        val actions = LinearLayout(this)
        fun action(label: String, onClick: () -> Unit) =
            actions.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
        action("Rename") {
            val input = EditText(this).apply { setText(voice.label) }
            AlertDialog.Builder(this).setTitle("Rename").setView(input)
                .setPositiveButton("Rename") { _, _ -> RoomClient.updateVoice(voice.id, label = input.text.toString()) }
                .show()
        }
        action("Language") {
            // The picked index maps back to Role.entries because the names are listed in that same
            // order.
            pick("Language", Role.entries.map { it.name }) { RoomClient.updateVoice(voice.id, language = Role.entries[it]) }
        }
        // Confirm is offered only while the voice is unconfirmed; nothing here sets it back to
        // false.
        if (!voice.confirmed) action("Confirm") { RoomClient.updateVoice(voice.id, confirmed = true) }
        action(if (voice.enabled) "Mute" else "Unmute") { RoomClient.updateVoice(voice.id, enabled = !voice.enabled) }
        // Every other voice in the list as it stands now. The picked index is looked up in this
        // same list, and with a single voice there is no Merge button at all.
        val others = RoomClient.voices.value - voice
        if (others.isNotEmpty()) action("Merge") {
            pick("Merge into", others.map { it.label }) { RoomClient.mergeVoices(voice.id, others[it].id) }
        }
        action("Forget") { RoomClient.forgetVoice(voice.id) }
        // This only sends the request; the sample's audio arrives later from the server.
        if (voice.hasSample) action("Play sample") { RoomClient.requestVoiceSample(voice.id) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                // describe gets the room's participants so it can name the phone the voice was
                // heard on, as in "via Table".
                text = "${voice.label} · ${voice.language.name}\n${describe(voice, RoomClient.state.value.participants)}"
            })
            addView(HorizontalScrollView(context).apply { addView(actions) })
        }
    }

    private fun pick(title: String, names: List<String>, onPick: (Int) -> Unit) {
        // The index handed to onPick is the position in names, which each caller builds in the
        // order of its own list.
        AlertDialog.Builder(this).setTitle(title).setItems(names.toTypedArray()) { _, i -> onPick(i) }.show()
    }

    /** Clicks send, not checked-changes, so showing the server's value doesn't echo it back. */
    private fun setting(id: Int, value: MutableStateFlow<Boolean>, send: (Boolean) -> Unit) {
        val switch = find<Switch>(id)
        switch.setOnClickListener { send(switch.isChecked) }
        // This collector sets isChecked from every value, the first included. Only clicks call
        // send, so these updates never go back to the server.
        scope.launch { value.collect { switch.isChecked = it } }
    }

    private fun text(id: Int, value: String) {
        find<TextView>(id).text = value
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails only where the result is
     * used.
     */
    private fun <T : View> find(id: Int): T = findViewById(id)
}
