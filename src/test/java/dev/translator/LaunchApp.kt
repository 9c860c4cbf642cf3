package dev.translator

import android.widget.TextView
import org.junit.Test

// Starts the app when named (README): MainActivity joins -Dserver as -Dname, speaks now and then,
// and prints its screen every 2 s for -Dseconds.
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        val (activity) = launch(System.getProperty("server", BuildConfig.DEFAULT_SERVER), System.getProperty("name", "Table"))
        repeat(System.getProperty("seconds", "20").toInt() / 2) { tick ->
            Mic.amplitude = if (tick % 3 == 1) 8000 else 0
            val until = System.currentTimeMillis() + 2_000
            waitFor("2 s") { System.currentTimeMillis() > until }
            println(activity.window.decorView.all().mapNotNull { (it as? TextView)?.text?.takeIf(CharSequence::isNotBlank) }.joinToString("\n", postfix = "\n--"))
        }
        RoomClient.disconnect()
    }
}
