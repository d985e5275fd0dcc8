package com.ixnevik.rainbow

import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app in Robolectric from its launcher activity, with the robot of [Host] in range,
 * then plays the page and the user from the file named by -Dcalls, a line at a time, and prints
 * what the app did. -Drobot=NAME renames the robot. `mvn test` leaves it out (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    /**
     * Holds the last object seen under each key, and a play count for each sound pool and sound.
     */
    private val seen = HashMap<String, Any>()
    private lateinit var host: Host

    @Test
    fun run() {
        host = Host(System.getProperty("robot", "BM-1"))
        // Set before launch, so the first screen's start is reported.
        host.observer = ::report
        host.launch()
        File(System.getProperty("calls")).forEachLine { line ->
            println("> $line")
            // The added "" gives a one-word line an empty rest. Lines that match no case only let
            // the looper run.
            val (word, rest) = (line.split(" ", limit = 2) + "").take(2)
            when {
                line.startsWith("{") -> host.request(line)
                word == "url" -> host.navigate(rest)
                word == "key" -> host.key(KeyEvent.keyCodeFromString("KEYCODE_$rest"))
                line == "bluetooth off" -> host.adapter.disable()
                line == "bluetooth on" -> host.adapter.enable()
                word == "wait" -> host.idle(rest.toLong())
            }
            host.idle()
        }
        host.close()
    }

    private fun report(screen: String?) {
        if (screen != null) println("screen: $screen")
        // At this point current is already the screen below, which has not yet received the
        // result, so reading it is left to the next report.
        if (screen?.endsWith("finished") == true) return
        val page = host.page()
        // The key carries the shadow's identity string, so a screen's own WebView is reported
        // afresh.
        if (changed("load$page", page.lastLoadedUrl)) println("load: ${page.lastLoadedUrl}")
        if (changed("page$page", page.lastEvaluatedJavascript)) println("page: ${page.lastEvaluatedJavascript}")
        if (changed("toast", ShadowToast.getLatestToast())) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        val written = host.robotGatt?.let { shadowOf(it).latestWrittenBytes }
        // changed is false for null, so written is not null here.
        if (changed("ble", written)) println("ble: ${String(written!!)}")
        val sounds = shadowOf(host.sounds())
        for (raw in R.raw::class.java.fields.filter { it.type == Int::class.java }) {
            val played = sounds.getResourcePlaybacks(raw.getInt(null)).size
            // Prints only the new plays: 3 plays with 2 already seen print one line.
            repeat(played - (seen.put("sound${host.sounds()}${raw.name}", played) as Int? ?: 0)) {
                println("sound: ${raw.name}")
            }
        }
    }

    /** Whether value is another object than the one seen last under key. */
    private fun changed(key: String, value: Any?) = value != null && seen.put(key, value) !== value
}
