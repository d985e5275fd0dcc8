/*
 * Drives the creation screen through Host as the page and the user would. Each test launches the
 * app at the home screen and may link the robot there. It then navigates to the blockly page,
 * which makes the home screen start CreationActivity. Requests go in as nativeBridge calls with
 * the callback cb. The tests read back the page's last evaluated script, the latest toast, the
 * sound pool's record and the bytes last written to the robot's GATT connection.
 */
package com.ixnevik.rainbow

import android.app.Activity
import android.view.KeyEvent
import com.clj.fastble.data.BleDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CreationActivityTest {
    private lateinit var host: Host

    /** Starts the app and opens the creation screen from the home page, linked first if asked. */
    private fun open(linked: Boolean = false, acceptsConnection: Boolean = true): Activity {
        host = Host(acceptsConnection = acceptsConnection)
        host.launch()
        if (linked) host.link()
        // The home screen answers this URL by starting CreationActivity for a result, and Host's
        // idle starts it, so current is the creation screen.
        host.navigate("file:///android_asset/blockly/index.html")
        return host.current
    }

    /**
     * Only the most recent script is kept, so each assertion must follow the call it checks.
     */
    private fun script() = host.page().lastEvaluatedJavascript

    @After
    fun close() = host.close()

    @Test
    fun startLoadsTheMobilePageAndTakesTheDevice() {
        assertTrue(open(linked = true) is CreationActivity)
        // The default qualifiers are a small screen, hence the mobile type; the large screen in
        // HomeActivityTest gets the pad type.
        assertEquals("file:///android_asset/blockly/index.html?type=mobile", host.page().lastLoadedUrl)
        // The device linked on the home screen reaches this screen, so send writes through it
        // here.
        host.call("send", "{\"code\":\"ZC1\"}")
        assertEquals("ZC1", host.written())
    }

    @Test
    fun startWithBluetoothOffAsksToTurnItOn() {
        host = Host()
        host.launch()
        // Bluetooth goes off after the home screen starts but before the creation screen does, so
        // the check on its start fails.
        host.adapter.disable()
        host.navigate("file:///android_asset/blockly/index.html")
        assertEquals("请开启蓝牙", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun soundsPlayOnlyWhileTheSoundFlagIsOn() {
        host = Host()
        host.launch()
        // The sound flag is set on the home screen; sounds() reads the creation screen's own pool
        // once it is current.
        host.call("playMusic")
        host.navigate("file:///android_asset/blockly/index.html")
        val sounds = mapOf("active" to R.raw.active, "click" to R.raw.click, "delete" to R.raw.delete,
                "disconnect" to R.raw.disconnect)
        for ((action, raw) in sounds) {
            host.call(action)
            assertTrue(action, shadowOf(host.sounds()).wasResourcePlayed(raw))
        }
        // Turning the flag off and clearing the record shows that each action checks the flag when
        // it plays.
        BMApplication.getInstance().setMusicOn(false)
        shadowOf(host.sounds()).clearPlayed()
        sounds.keys.forEach { host.call(it) }
        sounds.values.forEach { assertFalse(shadowOf(host.sounds()).wasResourcePlayed(it)) }
    }

    @Test
    fun isopenAnswersWhetherBluetoothIsOn() {
        open()
        host.call("isopen")
        assertEquals("javascript:cb(1)", script())
        host.adapter.disable()
        host.call("isopen")
        assertEquals("javascript:cb(0)", script())
        assertEquals("请开启蓝牙", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun scanAnswersTheRobot() {
        open()
        host.call("bluetooth")
        // Status 0 means the robot was found but is not connected.
        assertEquals("""javascript:cb([{"name":"BM-1","peripheralID":"00:11:22:33:44:55","status":"0"}])""", script())
    }

    @Test
    fun linkConnectsAndStopsTheRobot() {
        open()
        // Without a prior scan the link never reaches the GATT interceptor, so no connection is
        // made.
        host.link(scan = false)
        assertNull(host.robotGatt)
        host.link()
        assertEquals("ZA1FFFFFFW", host.written())
        assertEquals("javascript:cb(status = 1)", script())
    }

    @Test
    fun linkAnswersItsOwnCallbackWhenASoundComesBetween() {
        open()
        // The link's connection callbacks are still queued when a sound request arrives, yet the
        // page still gets the link's answer.
        host.link(idle = false)
        host.request("""{"action":"click"}""", idle = false)
        host.idle()
        assertEquals("javascript:cb(status = 1)", script())
    }

    @Test
    fun linkAnswersFailureAndBadParams() {
        // Host's robot refuses with status 133 and a disconnected state, so the link answers
        // status 0.
        open(acceptsConnection = false)
        host.link()
        assertEquals("javascript:cb(status = 0)", script())
        host.call("link", "")
        assertEquals("解析出错", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlinkDisconnectsTheRobot() {
        open(linked = true)
        host.call("unlink")
        assertFalse(shadowOf(host.robotGatt).isConnected)
        // With the connection gone, send asks the page to open Bluetooth instead of writing.
        host.call("send", "{\"code\":\"ZC1\"}")
        assertEquals("javascript:openBlue()", script())
    }

    @Test
    fun sendChecksBluetoothTheCodeAndItsParams() {
        open(linked = true)
        host.call("send", "{\"code\":\"\"}")
        assertEquals("指令解析出错", ShadowToast.getTextOfLatestToast())
        host.call("send")
        assertEquals("无效指令", ShadowToast.getTextOfLatestToast())
        host.adapter.disable()
        host.call("send", "{\"code\":\"ZC1\"}")
        assertEquals("javascript:stopAction()", script())
        // Unlike the home screen, this screen leaves Bluetooth off after stopAction.
        assertFalse(host.adapter.isEnabled)
        host.call("send", "{\"code\":\"ZA1FFFFFFW\"}")
        assertEquals("ZA1FFFFFFW", host.written())
    }

    @Test
    fun backHandsTheDeviceBack() {
        val creation = open(linked = true)
        // Host's idle removes the finished screen and passes its result to the home screen.
        host.call("back")
        assertTrue(host.current is HomeActivity)
        assertEquals(Activity.RESULT_OK, shadowOf(creation).resultCode)
        val device = shadowOf(creation).resultIntent.getParcelableExtra<BleDevice>("device")
        assertEquals("00:11:22:33:44:55", device!!.mac)
    }

    @Test
    fun backKeyWithoutHistoryClosesTheScreen() {
        val creation = open(linked = true)
        // The page has no history by default, so the back key closes the screen with the same
        // result.
        host.key(KeyEvent.KEYCODE_BACK)
        assertTrue(host.current is HomeActivity)
        assertEquals(Activity.RESULT_OK, shadowOf(creation).resultCode)
    }

    @Test
    fun volumeKeysTellTheRobot() {
        open(linked = true)
        host.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals("ZB120cFFFW", host.written())
    }

    @Test
    fun linksLoadInTheSameWebView() {
        open()
        // Another blockly URL loads in this WebView and starts no new screen.
        host.navigate("file:///android_asset/blockly/other.html")
        assertTrue(host.current is CreationActivity)
        assertEquals("file:///android_asset/blockly/other.html", host.page().lastLoadedUrl)
    }
}
